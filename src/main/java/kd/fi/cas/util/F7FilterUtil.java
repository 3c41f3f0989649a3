/*
 * Narrows an organisation picker (F7) to the organisations the current user is authorised for,
 * either fund (bank) organisations or accounting organisations. Each entry point looks up the
 * permitted ids for the current request's user and hands them to one shared step, which intersects
 * them with the caller's list and sets an id "in" filter on the list the picker shows.
 */
package kd.fi.cas.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.helper.OrgHelper;

/**
 * 组织F7过滤
 */
public class F7FilterUtil {

    private F7FilterUtil() {
    }

    /**
     * 只显示orgIds中用户有权限的资金组织
     */
    public static void bankrollOrgF7QFilter(BeforeF7SelectEvent event, String appId, String entityNum, String permItem,
            List<Long> orgIds) {
        List<Long> permitted = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, entityNum, permItem);
        setOrgFilter(event, permitted, orgIds);
    }

    /**
     * 只显示用户有权限的核算组织，orgIds不为null时再限定在其中
     */
    public static void accountingOrgF7QFilter(BeforeF7SelectEvent event, String entityNum, String permItem, List<Long> orgIds) {
        // The authorised accounting organisations are turned into a list of ids first, and null is
        // passed as the second argument.
        List<Long> permitted = OrgHelper.getIdList(
                OrgHelper.getAuthorizedAcctOrg(RequestContext.get().getCurrUserId(), null, entityNum, permItem));
        setOrgFilter(event, permitted, orgIds);
    }

    private static void setOrgFilter(BeforeF7SelectEvent event, List<Long> permitted, List<Long> orgIds) {
        // When orgIds is null, every permitted id is kept. Otherwise only permitted ids that are
        // also in orgIds stay, in the permitted order, e.g. permitted [1,2,3] with orgIds [3,5,1]
        // gives [1,3]. If nothing is left, the filter is "id in" an empty list.
        List<Long> ids = orgIds == null ? permitted
                : permitted.stream().filter(orgIds::contains).collect(Collectors.toList());
        ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id", "in", ids));
    }
}
