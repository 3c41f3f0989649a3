/*
 * Builds the rows of a daily capital report for one date. The pipeline pulls journal balances for
 * bank accounts, and in organization mode also for cash accounts, and joins them to account master
 * data. It then converts the amounts into a report currency through an exchange-rate table and a
 * display unit. Finally it appends, in turn, account-purpose subtotals, capital-type subtotals,
 * per-organization totals and a grand total. query drives the pipeline. Each add* helper groups an
 * intermediate set and reshapes the grouped rows to the same column layout, so they can be unioned
 * back; sumlevel, order_str and acc_order mark the row kind and drive the sort.
 */
package kd.fi.cas.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.business.facade.CasServiceFacadeFactory;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.report.qing.CapitalDayQingAnlsPlugin;
import kd.fi.cas.util.EmptyUtil;

/**
 * Report list data plugin whose query receives the filter panel values; apart from the logger it
 * keeps no state between calls, so every intermediate value lives inside query.
 */
public class CapitalDayDataListPlugin extends AbstractReportListDataPlugin {

    /**
     * Used only to write out each currency id and the exchange rate resolved for it.
     */
    private static final Log logger = LogFactory.getLog(CapitalDayDataListPlugin.class);



    /**
     * The filter "queryorgtype" selects between "org" mode, keyed by company, and "openorg" mode,
     * keyed by opening organization. The method runs in this order: filter accounts, fetch journal
     * balances, join, apply the category and currency filters, convert, and then add the four
     * summary levels. Each summary step unions its rows into the previous result and re-sorts, so
     * every later level sees the rows added before it.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object info) throws Throwable {

        // Keys are filter property names; the casts below expect, for example, currency to hold a
        // Long id and filter_date a Date, and throw ClassCastException otherwise.
        Map<String, Object> paramMap = transQueryParam(param);
        Long repCurrency = (Long) paramMap.get("currency");
        Date filterDate = (Date) paramMap.get("filter_date");
        String currencyUnit = (String) paramMap.get("currencyunit");
        String orgType =(String) paramMap.get("queryorgtype");

        // Company ids feed the org-mode journal balance queries for both bank and cash; the
        // opening-organization ids below feed the openorg account filter.
        List<Long> comList = new ArrayList<>();
        //增加openorg
        List<Long> comListOpenOrg = new ArrayList<>();
        DynamicObjectCollection companys = (DynamicObjectCollection) paramMap.get("filter_company");

        //增加openorg
        DynamicObjectCollection  openorgs = (DynamicObjectCollection) paramMap.get("openorg");

        // A missing company filter leaves comList empty rather than failing.
        if (companys != null) {
            for (DynamicObject company : companys) {
                comList.add(company.getLong("id"));
            }
        }
        //增加openorg
        if (openorgs != null) {
            for (DynamicObject openorg : openorgs) {
                comListOpenOrg.add(openorg.getLong("id"));
            }
        }
        // Organization filter built from the same map; in this method it restricts the cash
        // accounts only.
        QFilter orgIdFilter = CapitalDayQingAnlsPlugin.initOrgFilter(paramMap);

        // 增加 openOrgIdFilter
        QFilter openOrgIdFilter=null;
        // With no opening organization selected the filter stays null.
        if (!comListOpenOrg.isEmpty()) {
            openOrgIdFilter=  new QFilter("openorg.id","in",comListOpenOrg);
        }

        DataSet bankJournalDayData = null;

        List<QFilter> accountFilter = new ArrayList<>(10);
        // Org mode restricts bank accounts through the selected companies; any other mode value
        // uses the opening-organization condition.
        if ("org".equals(orgType)){
            accountFilter.add(AccountBankHelper.getAccountBankFilterByOrg(OrgHelper.getIdList(companys)));
        }else{
            accountFilter.add(openOrgIdFilter);
        }

        QFilter bankFilter = null;
        // Selected bank accounts restrict by primary key; a null or empty selection adds no id
        // restriction.
        if (paramMap.get("filter_bankaccountnumber") != null) {
            DynamicObjectCollection coll = (DynamicObjectCollection) paramMap.get("filter_bankaccountnumber");
            if (EmptyUtil.isNoEmpty(coll)) {
                bankFilter = new QFilter("id", "in", coll.stream().map(DataEntityBase::getPkValue).toArray());
            }
        }
        accountFilter.add(bankFilter);

        QFilter acctpropertyFilter = null;
        // Same pattern for account property: only accounts whose acctproperty id is among the
        // selected values remain.
        if (paramMap.get("accountproperty") != null) {
            DynamicObjectCollection coll = (DynamicObjectCollection) paramMap.get("accountproperty");
            if (EmptyUtil.isNoEmpty(coll)) {
                acctpropertyFilter = new QFilter("acctproperty", "in", coll.stream().map(DataEntityBase::getPkValue).toArray());
            }
        }
        accountFilter.add(acctpropertyFilter);

        QFilter bankidFilter = null;
        // Same pattern for the bank field of the account.
        if (paramMap.get("bank") != null) {
            DynamicObjectCollection coll = (DynamicObjectCollection) paramMap.get("bank");
            if (EmptyUtil.isNoEmpty(coll)) {
                bankidFilter = new QFilter("bank", "in", coll.stream().map(DataEntityBase::getPkValue).toArray());
            }
        }
        accountFilter.add(bankidFilter);

        // String.valueOf turns a missing value into "null", which parses as false, so closed
        // accounts are left out unless the flag is explicitly true.
        if (!Boolean.parseBoolean(String.valueOf(paramMap.get("isshowclose")))) {
            accountFilter.add(new QFilter("acctstatus", "<>", "closed"));
        }
        //过滤虚拟余额账户
        accountFilter.add(VisibleVirtualAcctHelper.notVirtualAcctQf());

        // Yields the filtered accounts together with the name of their account purpose.
        DataSet accountBankDataSet = this.queryBankDataByOrgIds(accountFilter.toArray(new QFilter[accountFilter.size()]));
        DataSet accountCashDataSet ;
        //根据组织ID查询银行账户日记账余额
         if ("org".equals(orgType)){
             // Org mode fetches bank balances for the selected companies; the same call with true
             // as last argument is used for cash journals further down.
             bankJournalDayData = CasServiceFacadeFactory.getBankService().getJournalBalance_ByDate(comList, null, null, filterDate, false);
         } else {
             // 查询当前user用户权限下的组织列表
             Set<Long> useOrgIds = new HashSet<>();
             // 汇总accountBankDataSet中各账户的使用权限组织
             for(Row row :  accountBankDataSet.copy()){
                 long acctId =  row.getLong("id") ;
                 // The HashSet merges the usage-right organizations of every account, so an
                 // organization shared by several accounts is queried once.
                 useOrgIds.addAll(AccountBankHelper.getUserAuthorityOrgs(acctId));
             }
             List<Long> useOrgIdsList = new ArrayList<>(useOrgIds);

             // No authorized organization means no balances can be fetched; the account set is
             // closed here because the closing block at the end is never reached, and a one-column
             // empty set is returned instead of the report layout.
             if (useOrgIds.isEmpty()){
                 accountBankDataSet.close();
                 // 创建一个RowMeta对象
                 RowMeta emptyRowMeta = new RowMeta(new String[]{"empty"}, new DataType[]{DataType.StringType});
                 // 返回一个空的DataSet
                 return Algo.create("EmptyDataSet")
                         .createDataSetBuilder(emptyRowMeta)
                         .build();
             }
             bankJournalDayData = CasServiceFacadeFactory.getBankService().getJournalBalance_ByDate(useOrgIdsList, null, null, filterDate, false);
         }

        //获取银行账户昨日余额
        DataSet bankJournalRes = null;

        // The inner join drops balance rows whose account did not pass the account filters.
        // Amounts get a u prefix (unconverted), sumlevel 0 marks detail rows, and order_str '1'
        // sorts bank rows ahead of cash rows marked '2'.
        if ("org".equals(orgType)) {
            bankJournalRes = bankJournalDayData
                    .join(accountBankDataSet, JoinType.INNER)
                    .on("accountbank.id", "id")
                    .select(new String[]{"org.name company", "openorg.name openorgfield", "accountbank.id accountbankid",
                            "'" + ResManager.loadKDString("银行存款", "CapitalDayDataListPlugin_6", "fi-cas-report") + "'capital_type",
                            "case when bank.finorgtype.name='" + ResManager.loadKDString("银行", "CapitalDayDataListPlugin_8", "fi-cas-report") + "'then bank.bank_cate.name else bank.name end as finorginfo",
                            "name account", "acctname", "org.id companyid", "acctproperty", "acctpurpose", "accountnumber", "currency.id currencyid",
                            "monthbalance uyest_original", "debitamount uincome_original",
                            "creditamount uexpend_original", "endBalance ubalan_original", "0 sumlevel",
                            "'1' as order_str"}).finish();
        } else {

            // Identical to the org branch except that companyid comes from openorg.id, so every
            // later grouping and sort runs per opening organization.
            bankJournalRes = bankJournalDayData
                    .join(accountBankDataSet, JoinType.INNER)
                    .on("accountbank.id", "id")
                    .select(new String[]{
                            "org.name company",
                            "openorg.name openorgfield",
                            "accountbank.id accountbankid",
                            "'" + ResManager.loadKDString("银行存款", "CapitalDayDataListPlugin_6", "fi-cas-report") + "'capital_type",
                            "case when bank.finorgtype.name='" + ResManager.loadKDString("银行", "CapitalDayDataListPlugin_8", "fi-cas-report") + "'then bank.bank_cate.name else bank.name end as finorginfo",
                            "name account", "acctname",
                            "openorg.id companyid",
                            "acctproperty",
                            "acctpurpose",
                            "accountnumber",
                            "currency.id currencyid",
                            "monthbalance uyest_original",
                            "debitamount uincome_original",
                            "creditamount uexpend_original",
                            "endBalance ubalan_original",
                            "0 sumlevel",
                            "'1' as order_str"
                }).finish();

        }
        //获取现金账户昨日余额
        List<QFilter> accountCashQFilterList = new ArrayList<>(1);
        // Cash accounts are always restricted by the organization filter.
        accountCashQFilterList.add(orgIdFilter);
        if (paramMap.get("filter_accountcash") != null) {
            DynamicObjectCollection coll = (DynamicObjectCollection) paramMap.get("filter_accountcash");
            // An empty selection adds no id restriction.
            if (!coll.isEmpty()) {
                accountCashQFilterList.add(new QFilter("id", "in", coll.stream().map(DataEntityBase::getPkValue).toArray()));
            }
        }
        // Cash accounts with closestatus "1" are excluded unless isshowclose is true.
        if (!Boolean.parseBoolean(String.valueOf(paramMap.get("isshowclose")))) {
            accountCashQFilterList.add(new QFilter("closestatus", "<>", "1"));
        }

        accountCashDataSet = this.queryCashDataByOrgIds(accountCashQFilterList.toArray(new QFilter[0]));
        DataSet cashJournalRes = null;
        // Cash journals are read only in org mode; in openorg mode cashJournalRes stays null and
        // queryResultDataSet works on bank rows alone.
        if ("org".equals(orgType)){
            DataSet cashJournalDayData = CasServiceFacadeFactory.getBankService().getJournalBalance_ByDate(comList, null, null, filterDate, true);
            // Cash rows fill bank-only columns with '' or 0 and reuse name and number for acctname
            // and accountnumber, giving the same column list in the same order as the bank select,
            // which the union in queryResultDataSet depends on.
            cashJournalRes = cashJournalDayData
                    .join(accountCashDataSet, JoinType.INNER)
                    .on("accountcash.id", "id")
                    .select(new String[]{"org.name company", "'' openorgfield", "accountcash.id accountbankid",
                            "'" + ResManager.loadKDString("现金", "CapitalDayDataListPlugin_7", "fi-cas-report") + "'capital_type",
                            "'' finorginfo",
                            "name account", "name acctname",
                            "org.id companyid",
                            "0 acctproperty",
                            "'' acctpurpose",
                            "number accountnumber",
                            "currency.id currencyid",
                            "monthbalance uyest_original", "debitamount uincome_original",
                            "creditamount uexpend_original",
                            "endBalance ubalan_original", "0 sumlevel", "'2' as order_str"}).finish();
        }

        // Only these report-currency columns are summed in the subtotal, total and grand total
        // rows; those rows get null in the original-currency columns, which cannot be added across
        // currencies.
        List<String> sumFields = new ArrayList<>();
        sumFields.add("yest_report");
        sumFields.add("income_report");
        sumFields.add("expend_report");
        sumFields.add("balan_report");
        // category arrives as a String; Integer.valueOf throws NumberFormatException when it is
        // missing or not numeric.
        Integer category =  Integer.valueOf((String) paramMap.get("category")) ;
        //根据条件赋值
        if (CategoryEnum.CASH.getValue().compareTo(category)==0){
              if (EmptyUtil.isNoEmpty(bankJournalRes)){
                  Algo algo = Algo.create(this.getClass().getName());
                  bankJournalRes = algo.createDataSetBuilder(bankJournalRes.getRowMeta())
                          .build();
              }
        } else if (CategoryEnum.BANK.getValue().compareTo(category)==0){
            // In openorg mode cashJournalRes is null, so this branch has nothing to empty.
            if (EmptyUtil.isNoEmpty(cashJournalRes)){
                Algo algo = Algo.create(this.getClass().getName());
                cashJournalRes = algo.createDataSetBuilder(cashJournalRes.getRowMeta())
                        .build();
            }
        }

        // Builds a filter expression from the selected currencies; for ids 1 and 7 it becomes "
        // currencyid in (1,7) " and is applied to both bank and cash rows.
        if (paramMap.get("orgcurrency") != null){
            DynamicObjectCollection coll = (DynamicObjectCollection) paramMap.get("orgcurrency");
            if (EmptyUtil.isNoEmpty(coll)){
                StringBuilder expr = new StringBuilder();
                expr.append(" currencyid in (");
                for (int i=0;i<coll.size();i++){
                    if (i == coll.size()-1){
                        expr.append(coll.get(i).getString("id"));
                    } else {
                        expr.append(coll.get(i).getString("id")).append(',');
                    }
                }
                expr.append(") ");
                if (EmptyUtil.isNoEmpty(bankJournalRes)){
                    bankJournalRes = bankJournalRes.where(expr.toString());
                }
                if (EmptyUtil.isNoEmpty(cashJournalRes)){
                    cashJournalRes = cashJournalRes.where(expr.toString());
                }
            }

        }
        // The exchange-rate table filter must be filled: a missing value makes this line throw
        // NullPointerException.
        Long exchangeRateTableId = ((DynamicObject)paramMap.get("exratetable")).getLong("id");
        // Returns one converted row per journal line, with currencyfield1 holding the row currency
        // and currencyfield the report currency.
        DataSet bizDataSet = queryResultDataSet(bankJournalRes, cashJournalRes, repCurrency, currencyUnit, exchangeRateTableId, filterDate);

        // Keys of the account-purpose subtotal: capital type, organization, report currency,
        // order_str, account property and purpose; an unknown mode leaves the list empty.
        List<String> groupFields = new ArrayList<>(10);
        if ("org".equals(orgType)){
            groupFields= Arrays.asList("capital_type","companyid","company","currencyfield","order_str","acctproperty","acctpurpose");
        } else if ("openorg".equals(orgType)) {
            groupFields= Arrays.asList("capital_type","companyid","openorgfield","currencyfield","order_str","acctproperty","acctpurpose");
        }

        DataSet accsubTotalDas;

        // acc_order 10 marks detail rows; every summary row uses 20, so after sorting the details
        // of a group come before its summary rows.
        bizDataSet = bizDataSet.addField("10","acc_order");

        //openorg 按账户汇总四舍五入后的金额
        List<String> accountSumFields = new ArrayList<>();
        accountSumFields.add("yest_original");
        accountSumFields.add("yest_report");
        accountSumFields.add("income_original");
        accountSumFields.add("income_report");
        accountSumFields.add("expend_original");
        accountSumFields.add("expend_report");
        accountSumFields.add("balan_original");
        accountSumFields.add("balan_report");

        if ("openorg".equals(orgType)){
            // Openorg mode first collapses the rows to one per account and row currency.
            // groupBySum adds up the amounts, and groupByJoinField, having no aggregates, yields
            // the distinct descriptive values. Each groupBy runs on its own copy because grouping
            // consumes the set it reads.
            GroupbyDataSet groupBySum = bizDataSet.copy().groupBy(new String[]{"capital_type","companyid","openorgfield","currencyfield","currencyfield1","order_str","acctproperty","acctpurpose","accountnumber","accountbankid"});
            GroupbyDataSet groupByJoinField = bizDataSet.copy().groupBy(new String[]{"openorgfield","capital_type","finorginfo","account","sumlevel","companyid","acctproperty","acctpurpose","accountnumber","accountbankid","currencyfield1","acc_order","order_str","currencyfield"});
            for (String sumField : accountSumFields) {
                groupBySum.sum(sumField);
            }
            // 从左表的字段中选取 accountSumFields sumlevel fields
            bizDataSet = groupBySum.finish().join(groupByJoinField.finish(), JoinType.LEFT)
                    .on("companyid", "companyid")
                    .on("accountbankid", "accountbankid")
                    .on("currencyfield1","currencyfield1")
                    .select(new String[]{"openorgfield","capital_type","finorginfo","account","yest_original","yest_report","income_original","income_report","expend_original","expend_report","balan_original","balan_report","sumlevel","companyid","acctproperty","acctpurpose","accountnumber","currencyfield1","acc_order","currencyfield","order_str"}).finish();
        }

        // Purpose subtotals are built for bank detail rows only (order_str '1'), as
        // addAccSubTotalDataSet filters on it.
        accsubTotalDas = addAccSubTotalDataSet(bizDataSet, groupFields, sumFields,orgType);

        // Sorting on acctproperty then acc_order places each purpose subtotal (20) after the
        // detail rows (10) of the same property within the organization and capital type.
        DataSet accTotalAfter = bizDataSet.union(accsubTotalDas)
                .orderBy(new String[]{"companyid","order_str","acctproperty","acc_order"});

        // The next level drops property and purpose, giving one subtotal per capital type,
        // organization and report currency.
        if ("org".equals(orgType)){
            groupFields = Arrays.asList("capital_type", "companyid", "company","currencyfield","order_str");
        } else if ("openorg".equals(orgType)) {
            groupFields = Arrays.asList("capital_type", "companyid", "openorgfield","currencyfield","order_str");
        }

        // 小计行
        DataSet subTotalDas = addSubTotalDataSet(accTotalAfter, groupFields, sumFields,orgType);

        DataSet subTotalAfter = accTotalAfter.union(subTotalDas)
                .orderBy(new String[]{"companyid","order_str","acctproperty","acc_order"});


        // 创建合计行
        DataSet addTotalDas = addTotalDataSet(subTotalAfter, sumFields,orgType);

        DataSet addTotalAfter = subTotalAfter.union(addTotalDas)
                .orderBy(new String[]{"companyid","order_str","acctproperty","acc_order"});

        // 总计行
        DataSet allTotalDas = addAllTotalDataSet(addTotalAfter, sumFields,orgType);

        // Grand total rows are appended without a further sort.
        DataSet finallyDataSet = addTotalAfter.union(allTotalDas);

        /**
         * 关闭数据集
         */
        if (bankJournalDayData != null) {
            bankJournalDayData.close();
        }
        if (accountBankDataSet != null) {
            accountBankDataSet.close();
        }
        if (bankJournalRes != null) {
            bankJournalRes.close();
        }
        if (accountCashDataSet != null) {
            accountCashDataSet.close();
        }
        if (cashJournalRes != null) {
            cashJournalRes.close();
        }
        if (bizDataSet != null) {
            bizDataSet.close();
        }
        if (accsubTotalDas != null) {
            accsubTotalDas.close();
        }
        if (accTotalAfter != null) {
            accTotalAfter.close();
        }
        if (subTotalDas != null) {
            subTotalDas.close();
        }
        if (subTotalAfter != null) {
            subTotalAfter.close();
        }
        if (addTotalDas != null) {
            addTotalDas.close();
        }
        if (addTotalAfter != null) {
            addTotalAfter.close();
        }
        if (allTotalDas != null) {
            allTotalDas.close();
        }
        return finallyDataSet;

    }


    /**
     * 查询账户的信息
     * @param filter
     * @return
     */
    private DataSet queryBankDataByOrgIds(QFilter[] filter) {

        // bankaccountnumber is renamed accountnumber so bank and cash rows share one column name.
        String accountSic = "org.name,id,name,acctname,org.id,openorg,openorg.id,openorg.name,bank.finorgtype.name,bank.bank_cate.name,bank.name,acctproperty,bankaccountnumber accountnumber";
        DataSet accountDataSet = QueryServiceHelper.queryDataSet("AccountBank", "bd_accountbanks", accountSic, filter, null);
        // All account purposes are read without a filter; the left join keeps accounts whose
        // acctproperty matches no purpose, leaving acctpurpose null for them.
        DataSet acctpurposeSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_acctpurpose", "id,name as acctpurpose", null, "");
        return accountDataSet.join(acctpurposeSet, JoinType.LEFT)
                .on("acctproperty", "id")
                .select(accountDataSet.getRowMeta().getFieldNames(), new String[]{"acctpurpose"})
                .finish();

    }

    /**
     * Cash accounts need no purpose join because the cash select fills property and purpose with
     * constants.
     */
    private DataSet queryCashDataByOrgIds(QFilter[] filter) {

        String accountSic = "org.name,id,name,org.id,number";
        return QueryServiceHelper.queryDataSet("AccountCash", "cas_accountcash", accountSic, filter, null);
    }

    /**
     * 合并银行与现金数据，按币种单位和汇率折算金额
     * @param bankDataSet
     * @param cashDataSet
     * @param currencyID
     * @param currencyUnit
     * @param exchangeRateTableId
     * @param filterDate
     * @return
     */
    private DataSet queryResultDataSet(DataSet bankDataSet, DataSet cashDataSet, Long currencyID, String currencyUnit, Long exchangeRateTableId, Date filterDate) {
        // 根据币种单位展示相应数值
        String sb = "";
        // The chosen unit becomes a divisor suffix appended to each amount expression;
        // "TenThousand" turns a balance of 250000 into 250000/10000 = 25. An unrecognized unit
        // leaves the suffix empty, like "Original", and a null unit makes the switch throw
        // NullPointerException.
        switch (currencyUnit) {
            case "Billion":
                sb = "/100000000";
                break;
            case "Million":
                sb = "/1000000";
                break;
            case "TenThousand":
                sb = "/10000";
                break;
            case "Thousand":
                sb = "/1000";
                break;
            case "Original":
                sb = "/1";
                break;
            default:
                break;
        }

        // The amount precision of the report currency sets the rounding digits of every converted
        // amount.
        DynamicObject currencyObj = QueryServiceHelper.queryOne("bd_currency", "amtprecision",
                new QFilter[]{new QFilter("id", "=", currencyID)});
        // Rounding happens before the unit division: 1234.567 at rate 1 and precision 2 becomes
        // 1234.57, and with "Thousand" then 1.23457.
        int round = currencyObj.getInt("amtprecision");

        DataSet bankAndCash = null;
        // 如果cashDataSet不为空就合并
        if (cashDataSet == null) {
            bankAndCash = bankDataSet;
        } else {
            // The union needs identical columns in both inputs; the result is sorted by
            // organization.
            bankAndCash = bankDataSet.union(cashDataSet).orderBy(new String[]{"companyid"});
        }
        // Fixes the column order and derives yest_original already scaled by the unit; the other
        // original-currency columns are derived after the rate join.
        bankAndCash = bankAndCash.select(
                        "company,accountbankid,openorgfield,capital_type,finorginfo,account,acctname,currencyid,companyid,acctproperty,acctpurpose,accountnumber,uyest_original,uincome_original,uexpend_original,ubalan_original,sumlevel,order_str")
                .addField("uyest_original" + sb, "yest_original");

        // Holds one rate row per distinct currency found in bankAndCash.
        DataSet rateDs = getExchgRateByTableDataSet(bankAndCash, currencyID, exchangeRateTableId, filterDate);

        // 把rateDs中的所有数据打印出来
        for (Row r : rateDs.copy()) {
            logger.info(r.getLong("currencyid") + "");
            logger.info(r.getBigDecimal("exchgRate").toString());
        }


        // A copy is joined so bankAndCash itself is not consumed; every row receives the rate of
        // its own currency as exchgRate.
        DataSet resDataSet = bankAndCash.copy().join(rateDs, JoinType.LEFT)
                .on("currencyid", "currencyid")
                .select(new String[]{"company", "accountbankid", "openorgfield","capital_type", "finorginfo", "account", "acctname", "companyid", "acctproperty", "acctpurpose", "accountnumber",
                        "yest_original", "uyest_original", "uincome_original", "uexpend_original", "ubalan_original", "sumlevel",
                        "currencyid", "exchgRate", "order_str"})
                .finish();

        // Report amounts are original × rate, rounded to the currency precision, then divided by
        // the unit; an income of 5000 at rate 7.1 with precision 2 and "Thousand" gives
        // round(35500.00, 2)/1000 = 35.5.
        resDataSet = resDataSet.addField("round((uyest_original * exchgRate)," + round + ")" + sb, "yest_report")
                .addField("uincome_original" + sb, "income_original")
                .addField("round((uincome_original * exchgRate)," + round + ")" + sb, "income_report")
                .addField("uexpend_original" + sb, "expend_original")
                .addField("round((uexpend_original * exchgRate)," + round + ")" + sb, "expend_report")
                .addField("ubalan_original" + sb, "balan_original")
                .addField("round((ubalan_original * exchgRate)," + round + ")" + sb, "balan_report");


        // currencyfield is the report currency id written as a constant, so every row carries the
        // same value and the totals can group on it; currencyfield1 keeps the row's own currency.
        return resDataSet.select("accountbankid,company,openorgfield,capital_type,finorginfo,account,acctname,yest_original,yest_report,income_original,income_report,expend_original,expend_report,balan_original,balan_report,sumlevel,companyid,acctproperty,acctpurpose,accountnumber,currencyid currencyfield1," + currencyID + " currencyfield,order_str");
    }

    /**
     * 根据币别 查询汇率 传入一个DS 返回一个以币别为主键的汇率DS
     * @param sourceDataSet
     * @param currencyID
     * @param exchangeRateTableId
     * @param filterDate
     * @return
     */
    protected DataSet getExchgRateByTableDataSet(DataSet sourceDataSet,Long currencyID, Long exchangeRateTableId, Date filterDate) {
        // Builds the rate rows in memory as [currencyid, rate] pairs.
        List<Object[]> rateRows = new ArrayList<>();
        Set<Long> currencySet = new HashSet<>();
        // Iterates a copy so the caller can still join sourceDataSet afterwards.
        Iterator<Row> it = sourceDataSet.copy().iterator();

        while (it.hasNext()){
            Row row = it.next();
            Long currencyid = row.getLong("currencyid");
            // 如果currencySet中已经存在则说明当前币别已经处理过了 跳过
            if (!currencySet.add(currencyid))
                continue;

            // Rates are looked up for filter_date. Each lookup converts from the row's own currency
            // into the report currency.
            Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currencyid, currencyID, exchangeRateTableId, filterDate);
            // Without a rate in the returned map the rate defaults to 1 at scale 10, and quoteType
            // defaults to false.
            BigDecimal exchangeRate = BigDecimal.ONE.setScale(10);
            boolean quoteType = false;
            if(exchangeRateByRules.get("exchangeRate") != null) {
                exchangeRate = (BigDecimal)exchangeRateByRules.get("exchangeRate");
            }

            if(exchangeRateByRules.get("quoteType") != null) {
                quoteType = (boolean)exchangeRateByRules.get("quoteType");
            }

            BigDecimal rate = null;
            if(quoteType) {
                // When quoteType is true the stored rate is inverted to 10 places, rounded away
                // from zero. For example, a stored 7.1 gives 1/7.1 = 0.1408450705.
                rate = BigDecimal.ONE.divide(exchangeRate, 10, BigDecimal.ROUND_UP);
            } else {
                // A direct rate is only rescaled; setScale without a rounding mode throws
                // ArithmeticException if the rate has more than 10 decimals.
                rate = exchangeRate.setScale(10);
            }
            Object[] obj = null;
            if(rate == null) {
                obj = new Object[]{currencyid, 1};
            } else {
                // rate already has scale 10, so this rounding leaves its value unchanged.
                obj = new Object[]{currencyid, rate.setScale(10, BigDecimal.ROUND_UP)};
            }
            rateRows.add(obj);
        }

        List<Field> field = new ArrayList<>();
        field.add(new Field("currencyid", DataType.LongType));
        field.add(new Field("exchgRate", DataType.BigDecimalType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        // The rate set has exactly two columns, currencyid and exchgRate, the names
        // queryResultDataSet joins and selects on.
        Algo algo = Algo.create("");
        return algo.createDataSet(rateRows, rowMeta);
    }

    /**
     * 构造行 账户分组的小计行
     * @param rowSet
     * @param groupFields
     * @param sumFields
     * @return
     */
    protected DataSet addAccSubTotalDataSet(DataSet rowSet, List<String> groupFields, List<String> sumFields, String orgType) {
        //明细加和小计
        // 筛选 银行的明细部分

        DataSet dsTemp = rowSet.copy();
        // Only bank detail rows (order_str '1') are grouped, so cash rows get no purpose subtotal;
        // sumFields are summed per combination of groupFields.
        GroupbyDataSet gdsTemp = dsTemp.filter(" order_str = '1' ")
                .groupBy(groupFields.toArray(new String[groupFields.size()]));
        for (String sumField : sumFields) {
            gdsTemp.sum(sumField);
        }
        DataSet ds = gdsTemp.finish();
        List<String> selectField = new LinkedList<>();
        // The output follows rowSet's column order so it can be unioned with rowSet; each column
        // is kept, relabelled, set to a constant or nulled.
        Field[] fields = rowSet.getRowMeta().getFields();
        if ("org".equals(orgType)) {

            for (Field field : fields) {
                if (field.getName().equals("acctpurpose")) {
                    // Appends the localized subtotal text to the purpose name, so the row shows
                    // under the purpose column.
                    selectField.add("CONCAT(" + field.getName() + ",'" + ResManager.loadKDString("小计", "CapitalDayDataListPlugin_9", "fi-cas-report") + "') as " + field.getName());
                } else if (groupFields.contains(field.getName()) || sumFields.contains(field.getName()) || field.getName().equals("company") || field.getName().equals("order_str")) {
                    selectField.add(field.getName());
                } else if (field.getName().equals("sumlevel")) {
                    // sumlevel 1 keeps these rows out of the organization totals, which sum
                    // sumlevel 0 only.
                    selectField.add("1 as sumlevel");
                } else if (field.getName().equals("acc_order")) {
                    // acc_order 20 sorts the subtotal after the detail rows of the same property.
                    selectField.add("20 as " + field.getName());
                } else {
                    // Remaining columns, such as account, accountnumber and the original-currency
                    // amounts, are null because they differ across the grouped rows.
                    selectField.add("NULL as " + field.getName());
                }
            }
        } else if ("openorg".equals(orgType)) {
            // Same mapping for openorg mode, with openorgfield kept as the label column instead of
            // company.
            for (Field field : fields) {
                if (field.getName().equals("acctpurpose")){
                    selectField.add("CONCAT(" + field.getName() + ",'" + ResManager.loadKDString("小计", "CapitalDayDataListPlugin_9", "fi-cas-report") + "') as " + field.getName());
                } else if (groupFields.contains(field.getName()) || sumFields.contains(field.getName()) || field.getName().equals("openorgfield")||field.getName().equals("order_str")) {
                    selectField.add(field.getName());
                } else if (field.getName().equals("sumlevel")) {
                    selectField.add("1 as sumlevel");
                } else if (field.getName().equals("acc_order")) {
                    selectField.add("20 as " + field.getName());
                } else {
                    selectField.add("NULL as " + field.getName());
                }
            }
        }
        return ds.select(String.join(",", selectField));
    }

    /**
     * 创建DataSet的小计行
     *
     * @param rowSet      原始dataSet
     * @param groupFields 分组字段列表
     * @param sumFields   需要汇总的字段列表
     * @return
     */
    protected DataSet addSubTotalDataSet(DataSet rowSet, List<String> groupFields, List<String> sumFields,String orgType) {
        // 现金银行的小计
        DataSet dsTemp = rowSet.copy();
        // Filtering on acc_order = 10 takes detail rows only, leaving out the purpose subtotals
        // that carry 20.
        GroupbyDataSet gdsTemp = dsTemp.filter("acc_order = 10")
                .groupBy(groupFields.toArray(new String[groupFields.size()]));
        for (String sumField : sumFields) {
            gdsTemp.sum(sumField);
        }
        DataSet ds = gdsTemp.finish();

        List<String> selectField = new LinkedList<>();
        Field[] fields = rowSet.getRowMeta().getFields();
        if ("org".equals(orgType)) {
            for (Field field : fields) {
                // The capital type gets the subtotal suffix, so the row reads as the subtotal of
                // bank or cash.
                if (field.getName().equals("capital_type")) {
                    selectField.add("CONCAT(" + field.getName() + ",'" + ResManager.loadKDString("小计", "CapitalDayDataListPlugin_9", "fi-cas-report") + "') as " + field.getName());
                    // order_str sum_level acc_order
                } else if (!groupFields.contains(field.getName()) && !sumFields.contains(field.getName()) && !field.getName().equals("company") || field.getName().equals("order_str")) {
                    if (field.getName().equals("sumlevel")) {
                        // sumlevel 1 and acc_order 20 mark the row as a summary, so later totals
                        // do not count it.
                        selectField.add("1 as sumlevel");
                    } else if (field.getName().equals("acc_order")) {
                        selectField.add("20 as acc_order");
                    } else if (field.getName().equals("order_str")) {
                        selectField.add("CONCAT(" + field.getName() + ",'2') as " + field.getName());
                    } else {
                        selectField.add("NULL as " + field.getName());
                    }
                } else {
                    // Group keys, sums and company keep their grouped values.
                    selectField.add(field.getName());
                }
            }
        } else if ("openorg".equals(orgType)) {
            // Same mapping for openorg mode, keeping openorgfield instead of company.
            for (Field field : fields) {
                if (field.getName().equals("capital_type")) {
                    selectField.add("CONCAT(" + field.getName() + ",'" + ResManager.loadKDString("小计", "CapitalDayDataListPlugin_9", "fi-cas-report") + "') as " + field.getName());
                } else if (!groupFields.contains(field.getName()) && !sumFields.contains(field.getName()) && !field.getName().equals("openorgfield") || field.getName().equals("order_str")) {
                    if (field.getName().equals("sumlevel")) {
                        selectField.add("1 as sumlevel");
                    } else if (field.getName().equals("acc_order")) {
                        selectField.add("20 as acc_order");
                    } else if (field.getName().equals("order_str")) {
                        selectField.add("CONCAT(" + field.getName() + ",'2') as " + field.getName());
                    } else {
                        selectField.add("NULL as " + field.getName());
                    }
                } else {
                    selectField.add(field.getName());
                }
            }

        }
        return ds.select(String.join(",", selectField));
    }


    /**
     * 构造行 个体(公司,币别)的 合计行
     *
     * @param rowSet
     * @param sumFields
     * @return
     */
    protected DataSet addTotalDataSet(DataSet rowSet,  List<String> sumFields,String orgType) {
        // 公司合计
        DataSet dsTemp = rowSet.copy();
        // Only sumlevel 0 detail rows are summed, which leaves out the level 1 subtotal rows.
        // Openorg mode groups so that the label column is openorgfield instead of company.
        GroupbyDataSet gdsTemp;
        // Any mode other than "openorg" groups by company; the currencyfield key is the same
        // report currency on every row.
        if (!"openorg".equals(orgType))
            gdsTemp = dsTemp.filter("sumlevel = 0")
                    .groupBy(new String[]{"companyid", "company", "currencyfield"});
        else
            gdsTemp = dsTemp.filter("sumlevel = 0")
                    .groupBy(new String[]{"companyid", "openorgfield", "currencyfield"});

        for (String sumField : sumFields) {
            gdsTemp.sum(sumField);
        }
        // Yields one row per organization with the summed report-currency amounts.
        DataSet ds = gdsTemp.finish();
        List<String> selectField = new LinkedList<>();
        Field[] fields = rowSet.getRowMeta().getFields();

        // The label column gets the total suffix. order_str '33' sorts after '1', '12', '2' and
        // '22', so the total comes last within its organization. sumlevel 2 marks the row for the
        // grand total step.
        if ("org".equals(orgType)) {

            for (Field field : fields) {
                if (field.getName().equals("company")) {
                    selectField.add("CONCAT(" + field.getName() + ",'" + ResManager.loadKDString("合计", "CapitalDayDataListPlugin_10", "fi-cas-report") + "') as " + field.getName());
                    // order_str sum_level acc_order
                } else if (!sumFields.contains(field.getName()) && !field.getName().equals("companyid") && !field.getName().equals("currencyfield")) {
                    if (field.getName().equals("acc_order")) {
                        selectField.add("20 as acc_order");
                    } else if (field.getName().equals("sumlevel")) {
                        selectField.add("2 as sumlevel");
                    } else if (field.getName().equals("order_str")) {
                        selectField.add("'33' as order_str");
                    } else {
                        selectField.add("NULL as " + field.getName());
                    }
                } else {
                    // Sums, companyid and currencyfield keep their grouped values.
                    selectField.add(field.getName());
                }
            }

        } else if ("openorg".equals(orgType)) {
            // Same mapping for openorg mode, labelling openorgfield instead of company.
            for (Field field : fields) {
                if (field.getName().equals("openorgfield"))
                    selectField.add("CONCAT(" + field.getName() + ",'" + ResManager.loadKDString("合计", "CapitalDayDataListPlugin_10", "fi-cas-report") + "') as " + field.getName());
                else if (!sumFields.contains(field.getName()) && !field.getName().equals("companyid") && !field.getName().equals("currencyfield")) {
                    if (field.getName().equals("acc_order")) {
                        selectField.add("20 as acc_order");
                    } else if (field.getName().equals("sumlevel")) {
                        selectField.add("2 as sumlevel");
                    } else if (field.getName().equals("order_str")) {
                        selectField.add("'33' as order_str");
                    } else {
                        selectField.add("NULL as " + field.getName());
                    }
                } else {
                    selectField.add(field.getName());
                }
            }
        }
        return ds.select(String.join(",", selectField));
    }


    /**
     * 构造行 个体(币别)的 总合计行
     *
     * @param rowSet
     * @param sumFields
     * @return
     */
    protected DataSet addAllTotalDataSet(DataSet rowSet, List<String> sumFields, String orgType) {
        DataSet dsTemp = rowSet.copy();
        // Since currencyfield is the constant report currency, grouping on it yields a single
        // grand total row whenever any organization total exists.
        GroupbyDataSet gdsTemp = dsTemp.filter("sumlevel = 2")
                .groupBy(new String[]{"currencyfield"});
        for (String sumField : sumFields) {
            gdsTemp.sum(sumField);
        }

        // No rows come out when no sumlevel 2 rows exist, for example when every journal row was
        // filtered away.
        DataSet ds = gdsTemp.finish();
        List<String> selectField = new LinkedList<>();
        Field[] fields = rowSet.getRowMeta().getFields();
        // The label column gets the grand total text and sumlevel 3; every other column except
        // sums and currencyfield is null, including companyid, order_str and acc_order.
        if ("org".equals(orgType)) {
            for (Field field : fields) {
                if (field.getName().equals("company"))
                    selectField.add("'" + ResManager.loadKDString("总计", "CapitalDayDataListPlugin_11", "fi-cas-report") + "' as " + field.getName());
                else if (!sumFields.contains(field.getName()) && !field.getName().equals("currencyfield")) {
                    if (field.getName().equals("sumlevel")) {
                        selectField.add("3 as sumlevel");
                    } else {
                        selectField.add("NULL as " + field.getName());
                    }
                } else {
                    selectField.add(field.getName());
                }
            }
        } else if ("openorg".equals(orgType)) {
            // Same mapping for openorg mode, writing the label into openorgfield.
            for (Field field : fields) {
                if (field.getName().equals("openorgfield"))
                    selectField.add("'" + ResManager.loadKDString("总计", "CapitalDayDataListPlugin_11", "fi-cas-report") + "' as " + field.getName());
                else if (!sumFields.contains(field.getName()) && !field.getName().equals("currencyfield")) {
                    if (field.getName().equals("sumlevel")) {
                        selectField.add("3 as sumlevel");
                    } else {
                        selectField.add("NULL as " + field.getName());
                    }
                } else {
                    selectField.add(field.getName());
                }
            }
        }
        return ds.select(String.join(",", selectField));
    }




    /**
     * 解析传入的参数
     * @param param
     * @return
     */
    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        // The map is sized to the number of filter items; values are stored as the filter returns
        // them, and a later item with the same property name overwrites an earlier one.
        Map<String, Object> paramMap = new HashMap<>(param.getFilter().getFilterItems().size());
        for (FilterItemInfo filterItem: param.getFilter().getFilterItems()) {
            paramMap.put(filterItem.getPropName(), filterItem.getValue());
        }
        return paramMap;
    }
}
