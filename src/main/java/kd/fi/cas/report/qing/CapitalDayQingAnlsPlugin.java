/*
 * Builds the dataset and column list for a daily capital position analysis, with prior-day
 * balance, day income, day expense and day balance for each bank and cash account, in both
 * original and reporting currency. getDataSet parses the filter parameters and reads journal
 * balances for bank and cash accounts separately. It joins each with account master data, and
 * queryResultDataSet unions the two, scales amounts by the chosen unit and converts them using
 * getExchgRateDataSet. Subtotal, company total and grand total rows are then appended, marked by
 * sumlevel 1, 2 and 3 against 0 for details. The steps must run in that order, because each
 * totalling step filters on the sumlevel written by the step before.
 */
package kd.fi.cas.report.qing;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.business.facade.CasServiceFacadeFactory;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * Overrides the column and dataset hooks of AbstractQingAnlsDataPlugin; it keeps no fields, so
 * each call works only from its parameter map.
 */
public class CapitalDayQingAnlsPlugin extends AbstractQingAnlsDataPlugin {
	
	/**
	 * Defines sixteen columns in display order, each as {key, localized label, Qing field type
	 * number, false}. The first eight are text columns describing the account, and the last eight
	 * are numeric balances paired as original and reporting currency. The keys match the column
	 * names the dataset finally selects.
	 */
	@Override
	protected List<Object[]> getColumnItems() {
		List<Object[]> field = new LinkedList<>();
		field.add(new Object[] { "company", ResManager.loadKDString("资金组织", "CapitalDayQingAnlsPlugin_0", "fi-cas-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "capital_type", ResManager.loadKDString("资金类别", "CapitalDayQingAnlsPlugin_1", "fi-cas-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "finorginfo", ResManager.loadKDString("开户行", "CapitalDayQingAnlsPlugin_2", "fi-cas-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "account", ResManager.loadKDString("账户简称", "CapitalDayQingAnlsPlugin_3", "fi-cas-report", new Object[0]), QingFieldType.String.toNumber(), false });
		
		field.add(new Object[] { "acctnumber", ResManager.loadKDString("账号", "CapitalDayQingAnlsPlugin_21", "fi-cas-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "acctname", ResManager.loadKDString("账户名称", "CapitalDayQingAnlsPlugin_19", "fi-cas-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "acctusege", ResManager.loadKDString("账户用途", "CapitalDayQingAnlsPlugin_20", "fi-cas-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "currency", ResManager.loadKDString("币别", "CapitalDayQingAnlsPlugin_18", "fi-cas-report", new Object[0]), QingFieldType.String.toNumber(), false });
		
		field.add(new Object[] { "yest_original", ResManager.loadKDString("上日余额-原币", "CapitalDayQingAnlsPlugin_4", "fi-cas-report", new Object[0]), QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "yest_report", ResManager.loadKDString("上日余额-报告币", "CapitalDayQingAnlsPlugin_5", "fi-cas-report", new Object[0]), QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "income_original", ResManager.loadKDString("本日收入-原币", "CapitalDayQingAnlsPlugin_6", "fi-cas-report", new Object[0]), QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "income_report",ResManager.loadKDString("本日收入-报告币", "CapitalDayQingAnlsPlugin_7", "fi-cas-report", new Object[0]), QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "expend_original", ResManager.loadKDString("本日支出-原币", "CapitalDayQingAnlsPlugin_8", "fi-cas-report", new Object[0]), QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "expend_report", ResManager.loadKDString("本日支出-报告币", "CapitalDayQingAnlsPlugin_9", "fi-cas-report", new Object[0]), QingFieldType.Number.toNumber(), false });

		field.add(new Object[] { "balan_original", ResManager.loadKDString("本日余额-原币", "CapitalDayQingAnlsPlugin_10", "fi-cas-report", new Object[0]), QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "balan_report",ResManager.loadKDString("本日余额-报告币", "CapitalDayQingAnlsPlugin_11", "fi-cas-report", new Object[0]), QingFieldType.Number.toNumber(), false });
		return field;
	}
	
	/**
	 * 组装资金组织账户查询条件
	 *
	 * @param orgPks
	 * @return accountFilter
	 */
	protected QFilter[] getAcctFilter(List<Long> orgPks) {
		// Returns the organisation's account filter plus an exclusion of virtual accounts, always
		// two elements.
		//根据资金组织获取账户过滤
		QFilter[] accountFilter = new QFilter[] { AccountBankHelper.getAccountBankFilterByOrg(orgPks) };
		// 排除虚拟账户
		ArrayList<QFilter> qFilterArrayList = new ArrayList<>(2);
		Collections.addAll(qFilterArrayList, accountFilter);
		qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
		accountFilter = qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);
		return accountFilter;
	}

	/**
	 * Builds an "in" filter on org.id from filter_company, keeping the values as they arrive;
	 * getDataSet instead builds its own org filter from the ids parsed to Long.
	 */
	public static QFilter initOrgFilter(Map<String, Object> paramMap) {
		//按资金组织过滤
		QFilter ofilter = new QFilter("org.id", "in", paramMap.get("filter_company"));
		return ofilter;
	}
	
	
	/**
	 * Expects filter_company, filter_bankaccountnumber and filter_accountcash as lists of numeric
	 * id strings, plus filter_date, filter_currency and filter_currencyunit. Long.parseLong throws
	 * NumberFormatException on a non-numeric id. An empty account list means that kind of account
	 * is not restricted by id.
	 */
	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		//根据资金组织获取银行和现金
		List<String> comIdList = (ArrayList) paramMap.get("filter_company");
		List<Long> comIdListLong = new ArrayList<>(10);
		for (String comId : comIdList) {
			Long comIdLong = Long.parseLong(comId);
			comIdListLong.add(comIdLong);
		}
		
		List<String> bankAccIdList = (ArrayList) paramMap.get("filter_bankaccountnumber");
		List<Long> bankAccIdListLong = new ArrayList<>();
		if (bankAccIdList.size() > 0) { // 银行账户不为空
			for (String bankAccId : bankAccIdList) {
				Long bankAccIdLong = Long.parseLong(bankAccId);
				bankAccIdListLong.add(bankAccIdLong);
			}
		}
		
		List<String> accCashIdList = (ArrayList) paramMap.get("filter_accountcash");
		List<Long> accCashIdListLong = new ArrayList<>();
		if (accCashIdList.size() > 0) { // 现金账户不为空
			for (String accCashId : accCashIdList) {
				Long accCashIdLong = Long.parseLong(accCashId);
				accCashIdListLong.add(accCashIdLong);
			}
		}
		//获取参数
		String strDate = paramMap.get("filter_date").toString();
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		ParsePosition pos = new ParsePosition( 0 );
		// Parsing with a ParsePosition returns null instead of throwing when strDate does not fit
		// the pattern, so the date must arrive in the full date-time form.
		Date filterDate = formatter.parse( strDate, pos );
		// This is the reporting currency id, which drives both the exchange rates and the rounding
		// precision.
		Long repCurrency = Long.parseLong(paramMap.get("filter_currency").toString());
		String currencyUnit = (String) paramMap.get("filter_currencyunit");
		//===========================银行账户================
		QFilter orgIdFilter = new QFilter( "org.id", "in", comIdListLong );
		// 根据组织和日期查询该期间(银行)
		DataSet bankJournalDayData = CasServiceFacadeFactory.getBankService().getJournalBalance_ByDate(comIdListLong, null, null, filterDate,false);

		//银行账户
		QFilter bankFilter = null;
		if(bankAccIdList.size()>0){
			bankFilter = new QFilter( "id", "in", bankAccIdListLong); // 银行账户过滤条件
		}
		
		DataSet accountBankDataSet = null;
		QFilter[] accountFilter = getAcctFilter(comIdListLong);
		// Bank accounts are narrowed by the organisation filter and the non-virtual filter from
		// getAcctFilter. When ids were chosen, an id filter is appended as a third element.
		if (CasHelper.isNotEmpty(bankFilter)) {
			//有银行账户过滤，追加到过滤条件。
			QFilter[] orgBankFilter = new QFilter[accountFilter.length+1];
			System.arraycopy(accountFilter, 0, orgBankFilter, 0, accountFilter.length);
			orgBankFilter[accountFilter.length] = bankFilter;
			accountBankDataSet = queryBankDataByOrgIds(orgBankFilter);
		} else {
			accountBankDataSet = queryBankDataByOrgIds(accountFilter);
		}
		
		// The inner join on the journal's bank account id keeps only balances whose account passed
		// the filters above. finorginfo is the bank category name when the institution type equals
		// the localized bank label, and otherwise the institution's own name. Journal amounts are
		// renamed to u-prefixed raw columns that are scaled later. sumlevel 0 marks detail rows,
		// and order_str '1' places bank rows before cash rows.
		DataSet bankJournalRes = bankJournalDayData.join(accountBankDataSet, JoinType.INNER)
				.on("accountbank.id", "id")
				.select( new String[] { "org.name company",
										"'" + ResManager.loadKDString("银行存款", "CapitalDayQingAnlsPlugin_12", "fi-cas-report", new Object[0]) + "'"+"capital_type",
										"case when bank.finorgtype.name="+"'"+ResManager.loadKDString("银行", "CapitalDayQingAnlsPlugin_13", "fi-cas-report", new Object[0])+"'"+"then bank.bank_cate.name"
												+" else bank.name"
												+" end as finorginfo",
										"name account",
										"acctnumber",
										"acctname",
										"acctusege",
										"org.id companyid",
										"currency.id currencyid",
										"currency",
										"monthbalance uyest_original",
										"debitamount uincome_original",
										"creditamount uexpend_original",
										"endBalance ubalan_original",	
										"0 sumlevel",
										"'1' as order_str"
								})
				.finish();
		//=========================现金账户================
		// 根据组织和日期查询该期间(现金)
		DataSet cashJournalDayData = CasServiceFacadeFactory.getBankService().getJournalBalance_ByDate(comIdListLong,null, null,filterDate,true);
		//现金账户
		QFilter accountcashFilter = null;
		if(accCashIdList.size()>0){
			accountcashFilter = new QFilter("id", "in", accCashIdListLong);
		}
	
		DataSet accountCashDataSet = null;
		if (CasHelper.isNotEmpty(accountcashFilter)) {
			// The cash side filters only on organisation and optional ids; the virtual-account
			// exclusion from getAcctFilter applies to bank accounts alone.
			accountCashDataSet = queryCashDataByOrgIds(new QFilter[]{orgIdFilter, accountcashFilter});
		} else {
			accountCashDataSet = queryCashDataByOrgIds(new QFilter[] {orgIdFilter });
		}
		// Mirrors the bank select column for column, so the union in queryResultDataSet lines up.
		// finorginfo is empty, and order_str '2' sorts cash after bank.
		DataSet cashJournalRes = cashJournalDayData.join(accountCashDataSet, JoinType.INNER)
				.on("accountcash.id", "id")
				.select( new String[] { "org.name company",
						"'" + ResManager.loadKDString("现金", "CapitalDayQingAnlsPlugin_14", "fi-cas-report", new Object[0]) + "'"+"capital_type",
						"'' finorginfo",
						"name account",
						"acctnumber",
						"acctname",
						"acctusege",
						"org.id companyid",
						"currency.id currencyid",
						"currency",
						"monthbalance uyest_original",
						"debitamount uincome_original",
						"creditamount uexpend_original",
						"endBalance ubalan_original",	
						"0 sumlevel",
						"'2' as order_str"
				})
				.finish();
		
		// Only reporting-currency columns are summed, because amounts in different original
		// currencies cannot be added; original columns are NULL on every summary row.
		List<String> sumFields = new ArrayList<>();
		sumFields.add("yest_report");
		sumFields.add("income_report");
		sumFields.add("expend_report");
		sumFields.add("balan_report");
		
		//中间结果列表
		DataSet bizDataSet = queryResultDataSet(bankJournalRes, cashJournalRes,repCurrency,currencyUnit,filterDate);
		
		//小计
		List<String> groupFields = Arrays.asList("capital_type","companyid","company","currencyfield","currency","order_str");
		// Subtotals are taken per company, capital type and row currency. currencyfield is the
		// same reporting id on every row, so it splits nothing and only carries the column
		// through.
		DataSet subTotalDas = addSubTotalDataSet(bizDataSet, groupFields, sumFields);
		// Sorting by capital_type puts each subtotal after its details, because the subtotal's
		// capital_type is the detail label with a suffix appended.
		DataSet subTotalAfter = bizDataSet.union(subTotalDas).orderBy(new String[] {"companyid","capital_type"});
		
		//合计
		DataSet addTotalDas = addTotalDataSet(subTotalAfter, sumFields);
		// Re-sorting by order_str gives, within a company, bank details '1', bank subtotal '12',
		// cash details '2', cash subtotal '22' and company total '33', since the strings compare
		// character by character.
		DataSet addTotalAfter = subTotalAfter.union(addTotalDas).orderBy(new String[] {"companyid","order_str"});

		//总计
		DataSet allTotalDas = addAllTotalDataSet(addTotalAfter, sumFields);
		
		// The grand total row is unioned without another orderBy, and its order_str is NULL.
		DataSet finallyDataSet = addTotalAfter.union(allTotalDas);

		//释放中间数据集
		if (bankJournalDayData != null) {
			// Each intermediate dataset is closed here. finallyDataSet is returned open and is
			// left for the caller to close.
			bankJournalDayData.close();
		}
		if (accountBankDataSet != null) {
			accountBankDataSet.close();
		}
		if (bankJournalRes != null) {
			bankJournalRes.close();
		}
		if (cashJournalDayData != null) {
			cashJournalDayData.close();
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
	 * Reads bank accounts from bd_accountbanks under the algo key "AccountBank", renaming the
	 * account number and the account property name to the acctnumber and acctusege columns used by
	 * the report.
	 */
	private DataSet queryBankDataByOrgIds(QFilter[] filter){
		String accountSic = "org.name,id,name,org.id,bank.finorgtype.name,bank.bank_cate.name,bank.name,acctname,bankaccountnumber as acctnumber,acctproperty.name as acctusege";
		DataSet accountDataSet = QueryServiceHelper.queryDataSet("AccountBank", "bd_accountbanks", accountSic,filter, null);
		return accountDataSet;
	}
	
	/**
	 * Reads cash accounts from cas_accountcash. The account name doubles as acctname, and
	 * acctusege takes the accountproperty value itself rather than a name as on the bank side.
	 */
	private DataSet queryCashDataByOrgIds(QFilter[] filter){
		String accountSic = "org.name,id,name,name as acctname,number as acctnumber,org.id,accountproperty as acctusege";
		DataSet accountDataSet = QueryServiceHelper.queryDataSet("AccountCash", "cas_accountcash", accountSic,filter, null);
		return accountDataSet;
	}
	
	 /**
	  * Produces one row per account with the final column names. The unit becomes a division
	  * suffix appended to every amount expression: "Thousand" turns 1234567 into 1234.567. An
	  * unknown unit leaves the suffix empty, so amounts stay unscaled.
	  */
	 private DataSet queryResultDataSet(DataSet bankDataSet,DataSet cashDataSet,Long currencyID,String currencyUnit,Date filterDate) {
		 StringBuilder sb = new StringBuilder();
		 switch (currencyUnit) {
		    case "Billion":
		    	sb.append("/100000000");
		        break;
		    case "Million":
		    	sb.append("/1000000");
		        break;
		    case "TenThousand":
		    	sb.append("/10000");
		        break;
		    case "Thousand":
		    	sb.append("/1000");
		        break;
		    case "Original":
		    	sb.append("/1");
		        break;
		    default:
		       break;
		    }
		//合并银行账户和现金账户数据
		DataSet bankAndCash = null;
		 if(cashDataSet == null){
			 bankAndCash = bankDataSet;
		 } else{
			 // Sorting by companyid keeps each company's bank and cash rows together before the
			 // totals are built.
			 bankAndCash = bankDataSet.union(cashDataSet).orderBy(new String[] {"companyid"});
		 }
		//查询精度
		DynamicObject currencyObj = QueryServiceHelper.queryOne("bd_currency", "amtprecision",
				new QFilter[] { new QFilter("id", "=", currencyID) });
		// The reporting currency's amtprecision sets the decimal places of round() in each
		// reporting amount.
		int round = currencyObj.getInt("amtprecision");
		//报告币、原币计算公式
		//按金额单位换算上日余额-原币
		bankAndCash = bankAndCash.select("company,capital_type,finorginfo,account,acctnumber,acctname,acctusege,currencyid,currency,companyid,uyest_original,uincome_original,uexpend_original,ubalan_original,sumlevel,order_str")
				.addField("uyest_original"+sb, "yest_original");
		//报告币汇率
		DataSet rateDs = getExchgRateDataSet(bankAndCash,currencyID,filterDate);
		//本日收入-原币、本日收入-报告币、本日支出-原币、本日支出-报告币、本日余额-原币、本日余额-报告币
		DataSet resDataSet = bankAndCash.copy().join (rateDs,JoinType.LEFT)
				.on("currencyid", "currencyid")
				.select(new String[] {"company","capital_type","finorginfo","account","acctnumber",
						"acctname",
						"acctusege",
						"companyid",
						"yest_original",
						"uyest_original",
						"uincome_original",
						"uexpend_original",
						"ubalan_original",
						"sumlevel","currencyid",
						"currency","exchgRate","order_str"}).finish();
		// rateDs holds a row for each currencyid found in bankAndCash, so every row finds its rate
		// in the left join. Rounding runs before the unit division, so a reporting amount is not
		// rounded after scaling. For example, 1234567.891 at rate 1, precision 2 and unit Thousand
		// rounds to 1234567.89 and then becomes 1234.56789. Original amounts are divided but never
		// rounded.
		resDataSet = resDataSet.addField("round((uyest_original * exchgRate),"+round+")"+sb,"yest_report")
				.addField("uincome_original"+sb,"income_original")
				.addField("round((uincome_original * exchgRate),"+round+")"+sb,"income_report")
				.addField("uexpend_original"+sb,"expend_original")
				.addField("round((uexpend_original * exchgRate),"+round+")"+sb, "expend_report")
				.addField("ubalan_original"+sb,"balan_original")
				.addField("round((ubalan_original * exchgRate),"+round+")"+sb,"balan_report");
		// currencyfield1 keeps each row's own currency id. currencyfield is the reporting currency
		// id written as a literal, so it is identical on every row; for example, currencyID 1
		// gives 1 everywhere. The totals group on it.
		DataSet resultDataSet = resDataSet.select("company,capital_type,finorginfo,account,yest_original,yest_report,income_original,"
				+ "acctnumber,acctname,acctusege,"
				+ "income_report,expend_original,expend_report,balan_original,balan_report,"
				+ "sumlevel,companyid,currencyid currencyfield1,"+currencyID+" currencyfield,currency,order_str");

		return resultDataSet;
	}
	 
	 /**
	  * Builds one rate row per distinct currencyid. The rate table is taken from the first company
	  * seen with that currency. Rates are fetched for filter_date.
	  */
	 protected DataSet getExchgRateDataSet(DataSet sourceDataSet, Long currencyID, Date filterDate) {

			List<Object[]> rateRows = new ArrayList<>();
			Set<Long> currencySet = new HashSet<>();
			Iterator<Row> it = sourceDataSet.copy().iterator();
			while (it.hasNext()) {
				Row row = it.next();
				Long currencyid = row.getLong("currencyid");
				// 每个币别只取一次汇率
				boolean added = currencySet.add(currencyid);
				if (!added) {
					continue;
				}
				Long companyid = row.getLong("companyid");
				Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currencyid, currencyID,
						SystemStatusCtrolHelper.getExrateTable(companyid).getLong("id"), filterDate);

				// When the map holds no rate, the rate falls back to 1 at scale 10, so those
				// amounts pass through unconverted; quoteType defaults to false.
				BigDecimal exchangeRate = BigDecimal.ONE.setScale(10);
				boolean quoteType = false;
				if (exchangeRateByRules.get("exchangeRate") != null) {
					exchangeRate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
				}
				if (exchangeRateByRules.get("quoteType") != null) {
					quoteType = (Boolean) exchangeRateByRules.get("quoteType");
				}
				BigDecimal rate = null;
				if (quoteType) {
					// quoteType true means the stored rate is inverted to 10 places, rounded up
					// (away from zero). For example, 7.2 becomes 0.1388888889. A zero rate here throws
					// ArithmeticException.
					rate = BigDecimal.ONE.divide(exchangeRate, 10, BigDecimal.ROUND_UP);
				} else {
					// setScale(10) without a rounding mode throws ArithmeticException if the
					// stored rate has more than ten decimal places.
					rate = exchangeRate.setScale(10);
				}
				Object[] obj = null;
				if (rate == null) {
					obj = new Object[] { currencyid, 1 };
				} else {
					// Each rate is stored at scale 10; rounding up only changes a value that still
					// has more digits.
					obj = new Object[] { currencyid, rate.setScale(10, BigDecimal.ROUND_UP) };
				}
				rateRows.add(obj);
			}
			// The row meta declares currencyid as Long and exchgRate as BigDecimal, matching the
			// two-element rows so that they join on currencyid.
			List<Field> field = new ArrayList<>();
			field.add(new Field("currencyid", DataType.LongType));
			field.add(new Field("exchgRate", DataType.BigDecimalType));
			RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
			Algo algo = Algo.create("");
			DataSet exchgRateDataSet = algo.createDataSet(rateRows, rowMeta);
			return exchgRateDataSet;
		}
	
	/**
	 * Groups a copy of rowSet by groupFields and sums sumFields, then rebuilds rowSet's full
	 * column list in the same order so that the result can be unioned with it. capital_type gets a
	 * localized subtotal suffix, sumlevel becomes 1, and order_str gets '2' appended, so '1'
	 * becomes '12'. Every other column that is neither grouped nor summed is NULL.
	 */
	protected DataSet addSubTotalDataSet(DataSet rowSet, List<String> groupFields, List<String> sumFields) {
		DataSet dsTemp = rowSet.copy();
		GroupbyDataSet gdsTemp = dsTemp.groupBy(groupFields.toArray(new String[groupFields.size()]));
		for (String sumField : sumFields) {
			gdsTemp.sum(sumField);
		}
		DataSet ds = gdsTemp.finish();
		List<String> selectField = new LinkedList<>();
		Field[] fields = rowSet.getRowMeta().getFields();
		
		for (Field field : fields) {
			if (field.getName().equals("capital_type")) {
				// The resource string is a format in which %1$s is the source column and %2$s the
				// alias, both capital_type.
				selectField.add(String.format(ResManager.loadKDString("CONCAT(%1$s,'小计') as %2$s", "CapitalDayQingAnlsPlugin_15", "fi-cas-report", new Object[0]), field.getName(), field.getName()));
			} else if (groupFields.contains(field.getName()) || sumFields.contains(field.getName()) || field.getName().equals("company")) {
				selectField.add(field.getName());
			} else {
				if (field.getName().equals("sumlevel")) {
					selectField.add("1 as sumlevel");
				} else if (field.getName().equals("order_str")){
					selectField.add("CONCAT("+field.getName()+",'2') as "+field.getName());
				}else {
					selectField.add("NULL as " + field.getName());
				}
			}
		}
		return ds.select(String.join(",", selectField));
	}
	
	/**
	 * Rebuilds rowSet's column list the way addSubTotalDataSet does. It keeps companyid,
	 * currencyfield and the sums, and appends a localized total suffix to company. sumlevel is set
	 * to 2 and order_str to '33', which sorts after all of the company's other rows; every other
	 * column is NULL.
	 */
	protected DataSet addTotalDataSet(DataSet rowSet, List<String> sumFields) {
		DataSet dsTemp = rowSet.copy();
		// Only detail rows (sumlevel 0) are summed, so subtotals are not counted twice. Each
		// company gets one total row in the reporting currency.
		GroupbyDataSet gdsTemp = dsTemp.filter("sumlevel = 0").groupBy(new String[] {"companyid","company","currencyfield"});
		for (String sumField : sumFields) {
			gdsTemp.sum(sumField);
		}
		DataSet ds = gdsTemp.finish();
		List<String> selectField = new LinkedList<>();
		Field[] fields = rowSet.getRowMeta().getFields();
		
		for (Field field : fields) {
			if (field.getName().equals("company")) {
				selectField.add(String.format(ResManager.loadKDString("CONCAT(%1$s,'合计') as %2$s", "CapitalDayQingAnlsPlugin_16", "fi-cas-report", new Object[0]), field.getName(), field.getName()));
			} else if (sumFields.contains(field.getName()) || field.getName().equals("companyid") || field.getName().equals("currencyfield")) {
				selectField.add(field.getName());
			} else {
				if (field.getName().equals("sumlevel")) {
					selectField.add("2 as sumlevel");
				}else if (field.getName().equals("order_str")){
					selectField.add("'33' as order_str");
				} else {
					selectField.add("NULL as " + field.getName());
				}
			}
		}
		return ds.select(String.join(",", selectField));
	}
	
	/**
	 * Sums only the company total rows (sumlevel 2). Since currencyfield is the same reporting id
	 * on every row, this produces a single grand total row. company becomes a localized
	 * grand-total label and sumlevel becomes 3, while every other column except the sums and
	 * currencyfield is NULL, order_str included.
	 */
	protected DataSet addAllTotalDataSet(DataSet rowSet, List<String> sumFields) {
		DataSet dsTemp = rowSet.copy();
		GroupbyDataSet gdsTemp = dsTemp.filter("sumlevel = 2").groupBy(new String[] {"currencyfield"});
		for (String sumField : sumFields) {
			gdsTemp.sum(sumField);
		}
		DataSet ds = gdsTemp.finish();
		List<String> selectField = new LinkedList<>();
		Field[] fields = rowSet.getRowMeta().getFields();
		
		for (Field field : fields) {
			if (field.getName().equals("company")) {
				selectField.add(String.format(ResManager.loadKDString("'总计' as %s", "CapitalDayQingAnlsPlugin_17", "fi-cas-report", new Object[0]), field.getName()));
			} else if (sumFields.contains(field.getName()) || field.getName().equals("currencyfield")) {
				selectField.add(field.getName());
			} else {
				if (field.getName().equals("sumlevel")) {
					selectField.add("3 as sumlevel");
				}else {
					selectField.add("NULL as " + field.getName());
				}
			}
		}
		return ds.select(String.join(",", selectField));
	}
}
