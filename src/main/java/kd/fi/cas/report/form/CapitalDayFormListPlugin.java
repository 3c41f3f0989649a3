/*
 * Drives a daily capital report form in which the query organisation type ("org" for using
 * organisations, anything else for opening companies) decides which filter fields are shown, which
 * defaults are filled, how each F7 picker is narrowed, which checks a query must pass and which
 * column is dropped. registerListener installs the F7 listeners once. beforeBindData and
 * propertyChanged switch field visibility and reset or default the organisation and account
 * filters. verifyQuery rejects a query before it runs, beforeQuery adds the derived filter items,
 * and afterCreateColumn trims the columns. The only shared state is the static filterInfoMap,
 * which is read when columns are built.
 */
package kd.fi.cas.report.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.F7FilterUtil;

public class CapitalDayFormListPlugin extends AbstractReportFormPlugin {

    /**
     * Select list for bd_accountbanks in queryBankDataByOrgIds. acctproperty must stay in it
     * because it is the join key to bd_acctpurpose, and bankaccountnumber comes back under the
     * alias accountnumber.
     */
    private static final String ACCOUNTSIC="org.name,id,name,org.id,openorg,openorg.id,openorg.name,bank.finorgtype.name,bank.bank_cate.name,bank.name,acctproperty,bankaccountnumber accountnumber";

    /**
     * Maps a queryorgtype value to the field key of the report column to remove. It is filled once
     * in the static block and shared by every instance. For example, "org" removes the
     * "openorgfield" column and "openorg" removes the "company" column.
     */
    private static Map<String, String> filterInfoMap = new HashMap<>();

    static {
        filterInfoMap.put("org", "openorgfield");
        filterInfoMap.put("openorg", "company");
    }

    /**
     * Reads queryorgtype from the query filter, not from the model. When that type has no map
     * entry the columns are left untouched. Only top-level entries that are ReportColumn are
     * examined, so other AbstractReportColumn kinds are never matched.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {

        ReportQueryParam queryParam = event.getQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        String queryorgtype = filterInfo.getString("queryorgtype");
        if (filterInfoMap.containsKey(queryorgtype)) {
            String delFieldColumn = filterInfoMap.get(queryorgtype);
            List<AbstractReportColumn> columns = event.getColumns();
            // Walks from the end so that removing an element does not shift the next unvisited
            // index. Every matching column is removed, not just the first one.
            for (int i = columns.size() - 1; i >= 0; i--) {
                if (columns.get(i) instanceof ReportColumn) {
                    ReportColumn column = (ReportColumn) columns.get(i);
                    if (delFieldColumn.equals(column.getFieldKey())) {
                        columns.remove(columns.get(i));
                    }
                }
            }
        }

    }

    /**
     * Checks run in a fixed order: the organisation field for the current mode, then the date, the
     * accounting periods, the exchange rate table and the reporting currency. The first failure
     * shows a three-second tip and returns false. When the filter is null, every check is skipped
     * and the result comes from the superclass alone.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        // 查询条件必填： 使用组织、开户公司、 日期
        FilterInfo filterInfo = queryParam.getFilter();
        // The mode is read from the model, while the organisations are read from the query filter.
        // Only the collection that belongs to the current mode is required, so an empty opening
        // company collection passes in "org" mode.
        String queryorgtype = (String) this.getModel().getValue("queryorgtype");
        if (filterInfo != null) {
            DynamicObjectCollection org = (DynamicObjectCollection) filterInfo.getValue("filter_company");
            DynamicObjectCollection openOrg = (DynamicObjectCollection) filterInfo.getValue("openorg");
            if ((org == null || org.isEmpty()) && ("org".equals(queryorgtype))) {
                this.getView().showTipNotification(ResManager.loadKDString("使用组织条件不能为空！", "CapitalDayFormListPlugin_3", "fi-cas-report", new Object[0]), 3000);
                return false;
            } else if ((openOrg == null || openOrg.isEmpty()) && ("openorg".equals(queryorgtype))) {
                this.getView().showTipNotification(ResManager.loadKDString("开户公司组织条件不能为空！", "CapitalDayFormListPlugin_4", "fi-cas-report", new Object[0]), 3000);
                return false;
            }
            Object date = filterInfo.getValue("filter_date");
            if (date == null) {
                this.getView().showTipNotification(ResManager.loadKDString("日期条件不能为空！", "CapitalDayFormListPlugin_1", "fi-cas-report", new Object[0]), 3000);
                return false;
            } else {
               
                // In "org" mode, each selected using organisation is looked up for the accounting
                // period that contains the date. A single null period in the returned map fails
                // the whole query.
                if((org != null) && ("org".equals(queryorgtype))){
                    List<Long> orgIdList = org.stream()
                            .map(d -> d.getLong("id"))
                            .collect(Collectors.toList());
                    Map<Long, Long> periodDateMap = PeriodHelper.getBatchPeriodByDate(orgIdList, (Date) date);
                    for (Map.Entry<Long, Long> entry : periodDateMap.entrySet()) {
                        if (entry.getValue() == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("日期对应的会计期间不存在！", "CapitalDayFormListPlugin_2", "fi-cas-report", new Object[0]), 3000);
                            return false;
                        }
                    }
                }else{
                    // Any mode other than "org" reaches this branch. Here the organisations are
                    // not chosen directly, so they are derived in three steps: find the bank
                    // accounts that match the chosen filters, collect the organisations allowed to
                    // use those accounts, and then check periods for those organisations.
                    Set<Long> useOrgIds = new HashSet<>();
                    List<QFilter> accountFilter =  new ArrayList<>(10);
                    List<Long> comListOpenOrg = new ArrayList<>();
                    Map<String, Object> paramMap = transQueryParam(queryParam);
                    DynamicObjectCollection openorgs = (DynamicObjectCollection) paramMap.get("openorg");
                    if (openorgs != null) {

                        for (DynamicObject openorg : openorgs) {
                            comListOpenOrg.add(openorg.getLong("id"));
                        }
                    }
                    // Each optional filter stays null when its filter item is absent or empty, so
                    // only the chosen criteria narrow the account query.
                    QFilter openOrgIdFilter = null;
                    if (!comListOpenOrg.isEmpty()) {
                        openOrgIdFilter = new QFilter("openorg.id", "in", comListOpenOrg);
                    }
                    accountFilter.add(openOrgIdFilter);
                    QFilter bankFilter = null;
                    if (paramMap.get("filter_bankaccountnumber") != null) {

                        DynamicObjectCollection coll = (DynamicObjectCollection) paramMap.get("filter_bankaccountnumber");
                        if (EmptyUtil.isNoEmpty(coll)) {

                            bankFilter = new QFilter("id", "in", coll.stream().map(DataEntityBase::getPkValue).toArray());
                        }
                    }
                    accountFilter.add(bankFilter);
                    // 账户性质
                    QFilter acctpropertyFilter = null;
                    if (paramMap.get("accountproperty") != null) {

                        DynamicObjectCollection coll = (DynamicObjectCollection) paramMap.get("accountproperty");
                        if (EmptyUtil.isNoEmpty(coll)) {
                            acctpropertyFilter = new QFilter("acctproperty", "in", coll.stream().map(DataEntityBase::getPkValue).toArray());
                        }
                    }
                    accountFilter.add(acctpropertyFilter);

                    // 银行
                    QFilter bankidFilter = null;
                    if (paramMap.get("bank") != null) {

                        DynamicObjectCollection coll = (DynamicObjectCollection) paramMap.get("bank");
                        if (EmptyUtil.isNoEmpty(coll)) {

                            bankidFilter = new QFilter("bank", "in", coll.stream().map(DataEntityBase::getPkValue).toArray());
                        }

                    }
                    accountFilter.add(bankidFilter);
                    // 过滤虚拟账户
                    accountFilter.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                    DataSet accountBankDataSet = queryBankDataByOrgIds(accountFilter.toArray(new QFilter[accountFilter.size()]));
                    // Only the account id is read from each row. The set removes duplicates, so an
                    // organisation that may use several matched accounts is checked only once.
                    for (Row row : accountBankDataSet) {
                        long acctId = row.getLong("id");
                        useOrgIds.addAll(AccountBankHelper.getUserAuthorityOrgs(acctId));
                    }
                    List<Long> orgIdList = useOrgIds.stream()
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                    Map<Long, Long> periodDateMap = PeriodHelper.getBatchPeriodByDate(orgIdList, (Date) date);
                    for (Map.Entry<Long, Long> entry : periodDateMap.entrySet()) {
                        if (entry.getValue() == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("日期对应的会计期间不存在！", "CapitalDayFormListPlugin_2", "fi-cas-report", new Object[0]), 3000);
                            return false;
                        }
                    }
                }

            }
            // The exchange rate table and the reporting currency are required in both modes. They
            // are checked only after the period check has passed.
            DynamicObject exratetable = (DynamicObject) filterInfo.getValue("exratetable");
            if (exratetable == null) {
                this.getView().showTipNotification(ResManager.loadKDString("汇率表条件不能为空！", "CapitalSumFormRpt_9", "fi-cas-report", new Object[0]), 3000);
                return false;
            }
            DynamicObject currency = (DynamicObject) filterInfo.getValue("filter_currency");
            if (null == currency) {
                this.getView().showTipNotification(ResManager.loadKDString("报告币不能为空！", "CapitalSumFormRpt_90", "fi-cas-report", new Object[0]), 3000);
                return false;
            }
        }
        return super.verifyQuery(queryParam);
    }
    /**
     * @param filter  银行账户过滤条件
     * @return 银行账户及账户用途
     */
    private DataSet queryBankDataByOrgIds(QFilter[] filter) {

        DataSet accountDataSet = QueryServiceHelper.queryDataSet("AccountBank",
            "bd_accountbanks", ACCOUNTSIC,
            filter,null);

        DataSet acctpurposeSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_acctpurpose",
            "id,name as acctpurpose", null, "");
        return accountDataSet.join(acctpurposeSet, JoinType.LEFT)
            .on("acctproperty", "id").
                select(accountDataSet.getRowMeta().getFieldNames(), new String[] {"acctpurpose"}).finish();
    }

    /**
     * Only "org" counts as using-organisation mode. Any other value, including null, shows openorg
     * and hides both filter_company and filter_accountcash, so the cash account filter can be used
     * only in "org" mode.
     */
    private void queryOrgTypeChange(String queryOrgType){
        if("org".equals(queryOrgType)) {
            this.getView().setVisible(true, new String[]{"filter_company"});
            this.getView().setVisible(false, new String[]{"openorg"});
            this.getView().setVisible(true,new String[]{"filter_accountcash"});
        }else{
            this.getView().setVisible(true, new String[]{"openorg"});
            this.getView().setVisible(false,new String[]{"filter_company"});
            this.getView().setVisible(false,new String[]{"filter_accountcash"});
        }

    }

    /**
     * Expects multi-select base data rows, each with a filled fbasedataid reference, and casts
     * each primary key to Long. The list keeps the row order, and the collection must be non-null.
     */
    private List<Long> getIdList(DynamicObjectCollection coll) {
        List<Long> idList = new ArrayList<>(coll.size());
        for (int i = 0; i < coll.size(); i++) {
            idList.add((Long) coll.get(i).getDynamicObject("fbasedataid").getPkValue());
        }
        return idList;
    }


    @Override
    public void beforeBindData(EventObject e) {
        // Visibility is switched first, then the default for the active mode is filled. This runs
        // on every bind, but each default method returns early when its field already has a value.
        super.beforeBindData(e);

        // 按查询组织类型切换可见字段并设置默认组织
        String queryorgtype = (String) this.getModel().getValue("queryorgtype");
        queryOrgTypeChange(queryorgtype);
        if("org".equals(queryorgtype)) {
            defaultOrg();
        }else{
            defaultOpenOrg();
        }
    }

    /**
     * Fills filter_company only when it is empty and the user has authorised bank organisations.
     * The candidate from getFisBankRollOrg is preferred if it has finished cash initialisation.
     * Otherwise the first finished organisation from the authorised list is used. Both choices sit
     * inside the non-null check on that candidate. Whatever organisation is chosen also sets the
     * exchange rate table from its cash initialisation record.
     */
    protected void defaultOrg() {
        // 默认使用组织
        Object org = this.getModel().getValue("filter_company");
        Long fisBankRollOrg = getFisBankRollOrg();
        // Uses the form's own app id when one is present and falls back to the "cas" app
        // otherwise. The same resolution is repeated in defaultOpenOrg, beforeQuery,
        // getFisBankRollOrg and the filter_company F7 listener.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(), appId, "cas_bankjournalformrpt", "47150e89000000ac");
        Object[] arrObj = new Object[]{};
        if (org == null && !orgList.isEmpty()) {
            // Finds which of the authorised organisations have finished cash initialisation
            // (isfinishinit = "1").
            DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit",
                    "org as id", new QFilter[]{new QFilter("org", "in", OrgHelper.getIdList(orgList)), new QFilter("isfinishinit", "=", "1")}, null);
            if (fisBankRollOrg != null) {
                DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit",
                        "org as id", new QFilter[]{new QFilter("org", "in", new Long[]{fisBankRollOrg}), new QFilter("isfinishinit", "=", "1")}, null);
                if (!queryFisBankRollOrg.isEmpty()) {
                    this.getModel().setValue("filter_company", new Object[]{fisBankRollOrg});
                    arrObj = new Object[]{fisBankRollOrg};
                    DynamicObject initObj = PeriodHelper.getCasInitInfo(fisBankRollOrg);
                    this.getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
                } else if (!coll.isEmpty()) {
                    long orgId = coll.get(0).getLong("id");
                    arrObj = new Object[]{orgId};
                    this.getModel().setValue("filter_company", arrObj);
                    DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);
                    this.getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
                }
            }
        }
        // arrObj holds an id only if a default organisation was picked in this call. That
        // organisation's base currency then becomes the reporting currency.
        if (!CasHelper.isEmpty(arrObj) && arrObj.length > 0) {
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency((Long) arrObj[0]);
            if (baseCurrency != null) {
                this.getModel().setValue("filter_currency", baseCurrency.getPkValue());
            }
        }

    }

    /**
     * Fills openorg only when it is empty and the user has authorised accounting organisations. It
     * prefers the current login organisation when it is in the list, and the first listed one
     * otherwise. For example, with list [A, B] and current organisation B, B is chosen; with
     * current organisation C, A is chosen. Unlike defaultOrg, it sets neither the currency nor the
     * exchange rate table.
     */
    private void defaultOpenOrg(){
        // 默认开户公司
        Object org = this.getModel().getValue("openorg");

        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        DynamicObjectCollection openOrgList = OrgHelper.getAuthorizedAcctOrg(RequestContext.get().getCurrUserId(), appId, "cas_bankjournalformrpt", "47150e89000000ac");
        if (org == null && !openOrgList.isEmpty()) {
            long currentOrgId = RequestContext.get().getOrgId();
            long openOrgId = openOrgList.get(0).getLong("id");

            for(DynamicObject openOrg : openOrgList){
                if(currentOrgId == openOrg.getLong("id")){
                    openOrgId = currentOrgId;
                }
            }
            Object[] arrObj = new Object[] { openOrgId };
            this.getModel().setValue("openorg", arrObj);

        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 permission checks use the bank journal report entity, not this form's own entity
        // name.
        this.initF7("cas_bankjournalformrpt");
    }
    /**
     * Only the first entry of the change set is compared. Changing either organisation field
     * clears the bank account and cash account filters, because the F7 listeners limit those
     * accounts to the chosen organisations and old picks could fall outside them.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String pro = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        if("filter_company".equals(pro)) {
            if (CasHelper.isEmpty(this.getModel().getValue("filter_company")) || !Objects.equals(oldValue, newValue)) {
                this.getModel().setValue("filter_bankaccountnumber", null);
                this.getModel().setValue("filter_accountcash",null);
            }
        }else if("openorg".equals(pro)){
            if (CasHelper.isEmpty(this.getModel().getValue("openorg")) || !Objects.equals(oldValue, newValue)) {
                this.getModel().setValue("filter_bankaccountnumber", null);
                this.getModel().setValue("filter_accountcash",null);
            }
        } else if ("queryorgtype".equals(pro)) {
            String orgType =  (String) this.getModel().getValue("queryorgtype");
            queryOrgTypeChange(orgType);
            if("org".equals(orgType)){
                this.getModel().setValue("openorg", null);
                defaultOrg();
            }else if("openorg".equals(orgType)){
                this.getModel().setValue("filter_company", null);
                defaultOpenOrg();
            }
            this.getModel().setValue("filter_bankaccountnumber", null);
            this.getModel().setValue("filter_accountcash",null);
        }
    }
    @Override
    public void beforeQuery(ReportQueryParam param) {
        // When the using organisation item exists but has no value, it is filled with every bank
        // organisation the user may access. This widens the query to all permitted organisations
        // instead of none. The permission lookup here uses this form's entity name.
        if ((param.getFilter().getFilterItem("filter_company") != null)
                && (param.getFilter().getFilterItem("filter_company").getValue() == null)) {
            RequestContext context = RequestContext.get();
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            // 未选使用组织时，取有权限的资金组织
            DynamicObjectCollection orgs = OrgHelper.getAuthorizedBankOrg(context.getCurrUserId(), appId,
                    this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            if (!orgs.isEmpty()) {
                param.getFilter().getFilterItem("filter_company").setValue(orgs);
            }
        }

        // The reporting currency is passed on as its primary key under the item "currency", or as
        // null when none is chosen.
        DynamicObject filterCurrencyObj = (DynamicObject) this.getModel().getValue("filter_currency");
        Long currency = null;
        if (filterCurrencyObj != null) {
            currency = (Long) filterCurrencyObj.getPkValue();
        }
        param.getFilter().addFilterItem("currency", currency);
        DynamicObject baseCurrencySel = null;
        // The fallback runs only when no currency was chosen. It uses the base currency of the
        // first organisation in filter_company and writes that currency back to the model, so the
        // form shows what the query used.
        if ((currency == null) && (param.getFilter().getFilterItem("currency") != null)
                && (param.getFilter().getFilterItem("currency").getValue() == null)) {
            Map<String, Object> map = transQueryParam(param);
            if ((map.get("filter_company") != null) && (map.get("filter_company") != "")) {
                DynamicObjectCollection companys = (DynamicObjectCollection) map.get("filter_company");
                if (!companys.isEmpty()) {
                    Long orgId = companys.get(0).getLong("id");
                    baseCurrencySel = OrgHelper.getBaseCurrency(orgId);
                    if (baseCurrencySel != null) {
                        param.getFilter().getFilterItem("currency").setValue(baseCurrencySel.getPkValue());
                        this.getModel().setValue("filter_currency",baseCurrencySel.getPkValue());
                    }
                }
            }

        }
        // The date is taken from the model, not the filter. An empty value becomes null, and the
        // item is both added and set so that it carries the model value.
        Date date = CasHelper.isEmpty(this.getModel().getValue("filter_date")) ? null
                : (Date) this.getModel().getValue("filter_date");
        param.getFilter().addFilterItem("filter_date", date);
        param.getFilter().getFilterItem("filter_date").setValue(date);

        String currencyUnit = (String) this.getModel().getValue("filter_currencyunit");
        param.getFilter().addFilterItem("currencyunit", currencyUnit);
        super.beforeQuery(param);
    }

    /**
     * Returns the current login organisation when it is flagged as a bank-roll organisation.
     * Otherwise it returns the first authorised bank organisation id, or null when the user has
     * none.
     */
    public Long getFisBankRollOrg() {
        RequestContext requestContext = RequestContext.get();
        //判断当前切换组织，是否为资金组织
        DynamicObject currentOrg = checkCurrentBankOrg();
        if (currentOrg != null && currentOrg.getBoolean("fisbankroll")) {
            return currentOrg.getLong("id");
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(requestContext.getCurrUserId(), appId,
                this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        if (authorizedBankOrgId != null && !authorizedBankOrgId.isEmpty()) {
            return authorizedBankOrgId.get(0);
        }
        return null;
    }

    /**
     * Loads the current login organisation as a bos_org object from the cache. It returns that
     * object only when the fisbankroll flag is true, and null otherwise.
     */
    public DynamicObject checkCurrentBankOrg() {
        RequestContext requestContext = RequestContext.get();
        long orgId = requestContext.getOrgId();
        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
        DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, orgType);
        // 当前组织为资金组织
        if (currentOrg.getBoolean("fisbankroll")) {
            return currentOrg;
        }
        return null;
    }

    /**
     * In "org" mode, accounts are matched through AccountBankHelper's using-organisation filter.
     * In any other mode they are matched on openorg in orgPks. A non-virtual account condition is
     * always appended, so the array always has two entries.
     */
    protected QFilter[] getAcctFilter(List<Long> orgPks){
        String queryOrgType = (String) this.getModel().getValue("queryorgtype");
        QFilter[] accountFilter = null;
        if("org".equals(queryOrgType)){
            accountFilter = new QFilter[]{
                    AccountBankHelper.getAccountBankFilterByOrg(orgPks)
            };
        }else{

            accountFilter = new QFilter[]{
                    new QFilter("openorg", "in", orgPks)
            };
        }

        ArrayList<QFilter> qFilterArrayList = new ArrayList<>(2);
        Collections.addAll(qFilterArrayList, accountFilter);
        // 过滤虚拟账户
        qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        accountFilter = qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);
        return accountFilter;
    }
    private void initF7(String rptEntity) {

        BasedataEdit orgCtrl = this.getControl("filter_company");
        // Narrows the using organisation picker only when the control has no preset filter. The
        // bank-roll organisation filter is limited to organisations that finished cash
        // initialisation, and that list is queried again each time the picker opens.
        orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            if (orgCtrl.getQFilter() == null) {
                DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit",
                        "org as id", new QFilter[]{new QFilter("isfinishinit", "=", "1")}, null);
                String appId = this.getView().getFormShowParameter().getAppId();
                if (EmptyUtil.isNotEmpty(appId)){
                    appId = AppMetadataCache.getAppInfo(appId).getId();
                }else{
                    appId = AppMetadataCache.getAppInfo("cas").getId();
                }
                F7FilterUtil.bankrollOrgF7QFilter(beforeF7SelectEvent, appId, rptEntity, "47150e89000000ac", OrgHelper.getIdList(coll));
            }
        });
        BasedataEdit openOrgCtrl = this.getControl("openorg");
        openOrgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            if (openOrgCtrl.getQFilter() == null) {
                F7FilterUtil.accountingOrgF7QFilter(beforeF7SelectEvent, rptEntity, "47150e89000000ac", null);
            }
        });

        BasedataEdit bankNum = this.getControl("filter_bankaccountnumber");
        bankNum.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            // The organisations that limit the bank account picker come from the field that
            // belongs to the current mode.
            String queryOrgType = (String)this.getModel().getValue("queryorgtype");
            String orgFilter = "";
            if("org".equals(queryOrgType)){
                orgFilter = "filter_company";
            }else{
                orgFilter = "openorg";
            }
            DynamicObjectCollection orgColl = (DynamicObjectCollection) this.getModel().getValue(orgFilter);
            // An empty, non-null organisation selection filters on an empty id list, which leaves
            // the picker with nothing to choose. A non-empty selection uses getAcctFilter on the
            // selected ids.
            if (null != orgColl && orgColl.size() == 0) {
                QFilter qFilter = new QFilter("org.id", "in", new ArrayList<>());
                new LspWapper(beforeF7SelectEvent).setFilters(new QFilter[]{qFilter});
            } else {

                new LspWapper(beforeF7SelectEvent).setFilters(this.getAcctFilter(this.getIdList(orgColl)));
            }
        });

        BasedataEdit accountcash = this.getControl("filter_accountcash");
        accountcash.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter lsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 现金账户属于选择的使用组织
            String queryOrgType = (String) this.getModel().getValue("queryorgtype");
            QFilter qFilter;
            // Cash accounts are offered only in a non-"openorg" mode with using organisations
            // chosen. The ids are read from the fbasedataid_id field of each row, not through
            // getIdList. In every other case the filter id = 0 is applied.
            if ((!CasHelper.isEmpty(this.getModel().getValue("filter_company"))) && !"openorg".equals(queryOrgType) ) {
                DynamicObjectCollection filterCompany = (DynamicObjectCollection) this.getModel().getValue("filter_company");
                qFilter = new QFilter("org.id", "in",
                        filterCompany.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList()));
            } else {
                qFilter = new QFilter("id", "=", 0);
            }
            lsp.getListFilterParameter().setFilter(qFilter);
        });

        BasedataEdit bankCtrl = this.getControl("bank");
        bankCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter lsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 过滤虚拟银行
            QFilter notVirtualBankQf = VisibleVirtualAcctHelper.notVirtualBankQf();
            // The bank picker is narrowed only when the helper returns a non-virtual bank filter.
            // Otherwise the list filter is left as it was.
            if (CasHelper.isNotEmpty(notVirtualBankQf)) {
                lsp.getListFilterParameter().setFilter(notVirtualBankQf);
            }
        });

    }

    /**
     * Flattens the filter items into a map keyed by property name, holding the raw values
     * (collections, objects or null). If a property name appears twice, the later item overwrites
     * the earlier one.
     */
    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        Map<String, Object> paramMap = new HashMap<>(param.getFilter().getFilterItems().size());
        for (FilterItemInfo filterItem : param.getFilter().getFilterItems()) {
            paramMap.put(filterItem.getPropName(), filterItem.getValue());
        }
        return paramMap;
    }
}
