/*
 * Runs the filter panel of a funds summary report that can also report by day. Defaults are filled
 * in before data binding and again in initDefaultQueryParam. These defaults are the org, period
 * type, period range, dates, report currency and exchange-rate table, all read from the completed
 * cash-management init record of one authorized org. Each picker's list is narrowed through
 * before-F7 listeners that read the current model values when the picker opens. Field changes are
 * dispatched from propertyChanged, which keeps visibility, required flags and dependent values in
 * step. verifyQuery checks the filter before a query runs, and afterCreateColumn drops columns
 * that do not fit the chosen query mode and category.
 */
package kd.fi.cas.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.F7FilterUtil;

/**
 * description: 资金汇总（含日报）
 */
public class CapitalSumFormRpt extends AbstractReportFormPlugin {

	/**
	 * Adds nothing to the base initialization; kept as an override point.
	 */
	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Applies the visibility and required flags for the initial query mode, because
		// timeTypeChange otherwise runs only from propertyChanged when "timetype" is edited.
		timeTypeChange(this.getModel().getValue("timetype"));
	}


	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Default org values are filled before binding so the bound controls show them on first
		// display.
		defaultOrg();
	}

	/**
	 * 默认账簿
	 */
	private void defaultOrg() {
		// Read first so the defaults below are applied only when no org has been chosen yet.
		Object org = this.getModel().getValue("org");
		// A blank app id from the show parameter falls back to the "cas" app;
		// initDefaultQueryParam, getFisBankRollOrg and the org picker resolve it the same way.
		String appId = this.getView().getFormShowParameter().getAppId();
		if (EmptyUtil.isNotEmpty(appId)) {
			appId = AppMetadataCache.getAppInfo(appId).getId();
		} else {
			appId = AppMetadataCache.getAppInfo("cas").getId();
		}
		// Bank orgs the current user is authorized for, given this app, the "cas_capitalsumrpt"
		// entity and the fixed key string passed last.
		DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(Long.valueOf(RequestContext.get().getUserId()), appId, "cas_capitalsumrpt", "47150e89000000ac");
		// Prefers the current request org when it carries the fisbankroll flag, else the first
		// authorized org; may be null.
		Long fisBankRollOrg = this.getFisBankRollOrg();
		// Nothing is defaulted when the user already chose an org or has no authorized orgs.
		if (org == null && orgList.size() > 0) {
			// 资金账簿启用日期资金期初表,包含所有的资金主体
			DynamicObjectCollection coll = QueryServiceHelper.query("cas_cashmgtinit", "org as id",
					new QFilter[]{
							new QFilter("org", QCP.in, OrgHelper.getIdList(orgList)),
							new QFilter("isfinishinit", QCP.equals, "1")
					}, null);
			// Both default branches sit inside this check, so when getFisBankRollOrg returns null
			// the org filter is left empty, even if coll has rows.
			if (fisBankRollOrg != null) {
				//判断关联的fisbankroll组织是否是主体账簿, 显示关联的fisbankroll组织
				DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id",
						new QFilter[]{
								new QFilter("org", QCP.in, new Long[]{fisBankRollOrg}),
								new QFilter("isfinishinit", QCP.equals, "1")
						}, null);
				// The preferred org is used only if it has a cash-management init record marked as
				// finished; otherwise the first finished org from coll is used.
				if (queryFisBankRollOrg.size() > 0) {
					// The org field is multi-select, so a single id is wrapped in an array.
					this.getModel().setValue("org", new Object[]{ fisBankRollOrg });
					// 期间类型
					long periodTypeId = PeriodHelper.getPeriodTypeId(fisBankRollOrg);
					// A single org has exactly one period type, so the value is set and the field
					// hidden; orgChange applies the same rule.
					this.getModel().setValue("periodtype", periodTypeId);
					this.getView().setVisible(Boolean.FALSE, new String[]{ "periodtype" });
					DynamicObject initObj = PeriodHelper.getCasInitInfo(fisBankRollOrg);//资金账簿启用日期资金期初表
					DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");//当前期间
					// Without a current period on the init record, the period and date fields keep
					// whatever values they had.
					if (currentPeriod != null) {
						this.getModel().setValue("periodfrom", currentPeriod.getPkValue());
						this.getModel().setValue("periodto", currentPeriod.getPkValue());
						this.getModel().setValue("datefrom", currentPeriod.getDate("begindate"));
						this.getModel().setValue("dateto", currentPeriod.getDate("enddate"));
					}
					// Shows the period, bank and account-property fields; account property is
					// re-enabled because categoryChange disables it for category "1".
					this.getView().setVisible(Boolean.TRUE, new String[]{ "periodfrom" });
					this.getView().setVisible(Boolean.TRUE, new String[]{ "periodto" });
					this.getView().setVisible(Boolean.TRUE, new String[]{ "bank" });
					this.getView().setVisible(Boolean.TRUE, new String[]{ "accountproperty" });
					this.getView().setEnable(Boolean.TRUE, new String[]{ "accountproperty" });
					//本位币及汇率表
					Object baseCurrency = initObj.getDynamicObject("standardcurrency").getPkValue();
					this.getModel().setValue("calccurrency", baseCurrency);
					this.getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
				} else if (coll.size() > 0) {
					// Fallback org: the first row of coll. The query passes no sort order, so
					// which finished org comes first is left to the query.
					long orgId = coll.get(0).getLong("id");
					Object[] arrObj = new Object[]{ orgId };
					this.getModel().setValue("org", arrObj);
					// 期间类型
					long periodTypeId = PeriodHelper.getPeriodTypeId(orgId);
					// Same defaulting as the branch above, applied to the fallback org.
					this.getModel().setValue("periodtype", periodTypeId);
					this.getView().setVisible(Boolean.FALSE, new String[]{ "periodtype" });
					DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);//资金账簿启用日期资金期初表
					DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");//当前期间
					if (currentPeriod != null) {
						this.getModel().setValue("periodfrom", currentPeriod.getPkValue());
						this.getModel().setValue("periodto", currentPeriod.getPkValue());
						this.getModel().setValue("datefrom", currentPeriod.getDate("begindate"));
						this.getModel().setValue("dateto", currentPeriod.getDate("enddate"));
					}
					this.getView().setVisible(Boolean.TRUE, new String[]{ "periodfrom" });
					this.getView().setVisible(Boolean.TRUE, new String[]{ "periodto" });
					this.getView().setVisible(Boolean.TRUE, new String[]{ "bank" });
					this.getView().setVisible(Boolean.TRUE, new String[]{ "accountproperty" });
					this.getView().setEnable(Boolean.TRUE, new String[]{ "accountproperty" });
					//本位币及汇率表
					Object baseCurrency = initObj.getDynamicObject("standardcurrency").getPkValue();
					this.getModel().setValue("calccurrency", baseCurrency);
					this.getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
				}
			}
		}

	}

	/**
	 * Returns the current request org when it is flagged fisbankroll. Otherwise it returns the
	 * first bank org the user is authorized for on this form's entity name, or null when there is
	 * none. The fallback org is not checked for the flag.
	 */
	public Long getFisBankRollOrg() {
		RequestContext requestContext = RequestContext.get();
		// 优先获取当前主体，判断是否是主体账簿
		DynamicObject currentOrg = this.checkCurrentBankOrg();
		if (null != currentOrg && currentOrg.getBoolean("fisbankroll")) {
			return currentOrg.getLong("id");
		}
		// Same app-id fallback to "cas" as in defaultOrg.
		String appId = getView().getFormShowParameter().getAppId();
		if (EmptyUtil.isNotEmpty(appId)) {
			appId = AppMetadataCache.getAppInfo(appId).getId();
		} else {
			appId = AppMetadataCache.getAppInfo("cas").getId();
		}
		//获取当前用户有权限的资金组织
		List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(requestContext.getUserId()), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
		// 如果当前账簿不是主体账簿，有权限的组织也不为空,默认取第一个
		if (null != authorizedBankOrgId && authorizedBankOrgId.size() > 0) {
			// "First" follows the list order returned by OrgHelper.
			return authorizedBankOrgId.get(0);
		}
		return null;
	}

	/**
	 * Loads the request's current org from the "bos_org" entity cache and returns it only when its
	 * fisbankroll flag is true; otherwise returns null.
	 */
	public DynamicObject checkCurrentBankOrg() {
		RequestContext requestContext = RequestContext.get();
		long orgId = requestContext.getOrgId();
		DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
		DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, orgType);
		if (currentOrg.getBoolean("fisbankroll")) {
			return currentOrg;
		}
		return null;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Picker filters are registered here so they are in place before any F7 list can open.
		this.initF7();
	}

	/**
	 * Every listener below recomputes its filter when the picker opens, so the list follows the
	 * org, category and period type selected at that moment.
	 */
	private void initF7() {
		//账簿过滤
		BasedataEdit orgCtrl = this.getControl("org");
		orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// Adds an org filter only when the control has no filter of its own. The filter
			// combines orgs that have a finished init record with the user's authorization,
			// through F7FilterUtil.
			if (orgCtrl.getQFilter() == null) {
				DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id",
						new QFilter[]{
								new QFilter("isfinishinit", QCP.equals, true)
						}, null);
				String appId = getView().getFormShowParameter().getAppId();
				if (EmptyUtil.isNotEmpty(appId)) {
					appId = AppMetadataCache.getAppInfo(appId).getId();
				} else {
					appId = AppMetadataCache.getAppInfo("cas").getId();
				}
				// Unlike defaultOrg, the init query here is not limited to the authorized org
				// list; F7FilterUtil receives both the authorization keys and this id list.
				F7FilterUtil.bankrollOrgF7QFilter(beforeF7SelectEvent, appId, "cas_capitalsumrpt", "47150e89000000ac", OrgHelper.getIdList(coll));
			}
		});
		//银行账号过滤
		BasedataEdit bankNum = this.getControl("filter_bankaccountnumber");
		bankNum.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// 获取组织过滤参数
			DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue("org");
			// An empty but non-null org selection gives an "org.id in empty list" filter, so no
			// bank account is offered.
			if (null != orgColl && orgColl.size() == 0) {
				//为空则过滤为空的值
				QFilter qFilter = new QFilter("org.id", QCP.in, new ArrayList<Long>());
				LspWapper lspWapper = new LspWapper(beforeF7SelectEvent);
				lspWapper.setFilters(new QFilter[]{qFilter});
			} else {
				LspWapper lspWapper = new LspWapper(beforeF7SelectEvent);
				// Otherwise accounts are limited to the selected orgs, and virtual accounts are
				// excluded via getAcctFilter.
				lspWapper.setFilters(getAcctFilter(getIdList(orgColl)));
			}
		});
		// 现金账户过滤
		BasedataEdit accountcash = this.getControl("filter_accountcash");
		accountcash.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter lsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			DynamicObjectCollection orgColl = (DynamicObjectCollection) this.getModel().getValue("org");
			// Org ids are read from each row's "fbasedataid_id" column; with no orgs selected the
			// in-list is empty and no cash account matches.
			QFilter qFilter = new QFilter("org.id", QCP.in, orgColl.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList()));
			lsp.getListFilterParameter().setFilter(qFilter);
		});
		// 银行类别
		BasedataEdit bankCtrl = this.getControl("bank");
		bankCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter lsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// Virtual banks are hidden only when the helper returns a usable filter. A second
			// listener on this control, added further down, sets the filter again and re-adds this
			// exclusion.
			QFilter notVirtualBankQf = VisibleVirtualAcctHelper.notVirtualBankQf();
			if (CasHelper.isNotEmpty(notVirtualBankQf)) {
				lsp.getListFilterParameter().setFilter(notVirtualBankQf);
			}
		});
		// 货币
		BasedataEdit currencyCtrl = this.getControl("currency");
		currencyCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			DynamicObjectCollection orgColl = (DynamicObjectCollection) this.getModel().getValue("org");
			// With no org selected, the final else branch applies "id equals null" so the currency
			// list is empty.
			if (orgColl.size() > 0) {
				// 资金类型为现金
				if (getModel().getValue("category").equals("1")) {
					//查询组织有哪些的账户
					DynamicObjectCollection coll = QueryServiceHelper.query("cas_accountcash", "id", new QFilter[]{
							new QFilter("org", QCP.in, getIdList(orgColl))
					});
					// Duplicate cash account ids are skipped so each account is passed to
					// getCurrencys only once.
					List<Long> cashList = new ArrayList<>();
					for (DynamicObject cash : coll) {
						long cashId = cash.getLong("id");
						if (!cashList.contains(cashId)) {
							cashList.add(cashId);
						}
					}
					if (cashList != null && cashList.size() > 0) {
						List<Long> currencyIdSet = AccountCashHelper.getCurrencys(cashList);
						QFilter qFilter = new QFilter("id", QCP.in, currencyIdSet);
						showParameter.getListFilterParameter().setFilter(qFilter);
					} else {
						// "id equals null" matches no record, which shows an empty currency list
						// when the orgs have no cash accounts.
						showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.equals, null));
					}
				} else if (getModel().getValue("category").equals("0")) {
					// Bank accounts of the selected orgs; their currency ids form the allowed set.
					List<Long> acctList = AccountBankHelper.getAcctBankByOrg(getIdList(orgColl));
					if (acctList != null && acctList.size() > 0) {
						Set<Long> currencyIdSet = AccountBankHelper.getCurrencyPks(acctList);
						QFilter qFilter = new QFilter("id", QCP.in, currencyIdSet);
						showParameter.getListFilterParameter().setFilter(qFilter);
					} else {
						showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.equals, null));
					}
				}
			} else {
				showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.equals, null));
			}
		});
		// 期间
		BasedataEdit periodfromCtrl = this.getControl("periodfrom");
		periodfromCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// A period list depends on the period type, so the picker is cancelled with a 3-second
			// tip until one is chosen.
			if (getModel().getValue("periodtype") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择期间类型！", "CapitalSumFormRpt_0", "fi-cas-report", new Object[0]), 3000);
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// Limits the start period to ids within each matching org's start-to-current range
			// (see getprdIDs).
			QFilter qFilter = new QFilter("id", QCP.in, getprdIDs());
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
		BasedataEdit periodtoCtrl = this.getControl("periodto");
		periodtoCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			if (getModel().getValue("periodtype") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择期间类型！", "CapitalSumFormRpt_0", "fi-cas-report", new Object[0]), 3000);
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// Same range filter for the end period, so both ends come from the same set of
			// periods.
			QFilter qFilter = new QFilter("id", QCP.in, getprdIDs());
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
		//银行类别按组织账户过滤
		bankCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// 获取组织过滤参数
			DynamicObjectCollection orgColl = (DynamicObjectCollection) this.getModel().getValue("org");
			QFilter notVirtualBankQf = VisibleVirtualAcctHelper.notVirtualBankQf();
			// For category "2", only banks that hold accounts of the selected orgs are listed,
			// with "id equals null" when those orgs have no bank accounts. For other categories,
			// or with no org selected, no bank-id filter is set here.
			if ((orgColl.size() > 0) && (getModel().getValue("category").equals("2"))) {
				List<Long> acctList = AccountBankHelper.getAcctBankByOrg(getIdList(orgColl));
				if (acctList != null && acctList.size() > 0) {
					Set<Long> bankIdSet = AccountBankHelper.getBanks("bd_accountbanks", acctList);
					QFilter qFilter = new QFilter("id", QCP.in, bankIdSet);
					showParameter.getListFilterParameter().setFilter(qFilter);
				} else {
					QFilter qFilter = new QFilter("id", QCP.equals, null);
					showParameter.getListFilterParameter().setFilter(qFilter);
				}
			}
			if (CasHelper.isNotEmpty(notVirtualBankQf)) {
				// Appended to the picker's existing filter list rather than replacing it, so the
				// bank-id filter above stays in force.
				showParameter.getListFilterParameter().getQFilters().add(notVirtualBankQf);
			}
		});
		// 期间类型
		BasedataEdit pTypeCtrl = this.getControl("periodtype");
		pTypeCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// 获取组织过滤参数
			DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue("org");
			// Offers only the period types used by the selected orgs; with no orgs the list is
			// empty and nothing matches.
			List<Long> periodTypeList = getPeriodTypeList(orgColl);
			if (periodTypeList.size() > 0) {
				QFilter qFilter = new QFilter("id", QCP.in, periodTypeList);
				showParameter.getListFilterParameter().setFilter(qFilter);
			} else {
				showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.equals, null));
			}
		});

	}

	protected QFilter[] getAcctFilter(List<Long> orgPks) {
		// Returns two filters: the helper's account-by-org filter, then the not-virtual-account
		// filter. The bank-account picker applies both.
		QFilter[] accountFilter = new QFilter[]{AccountBankHelper.getAccountBankFilterByOrg(orgPks)};
		ArrayList<QFilter> qFilterArrayList = new ArrayList<>(2);
		Collections.addAll(qFilterArrayList, accountFilter);
		qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
		accountFilter = qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);
		return accountFilter;
	}

	/**
	 * 默认查询条件
	 */
	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		// Applies the same defaulting as defaultOrg but does not check whether an org is already
		// chosen, so existing org and period values are overwritten whenever a default org is
		// found.
		super.initDefaultQueryParam(queryParam);
		String appId = getView().getFormShowParameter().getAppId();
		if (EmptyUtil.isNotEmpty(appId)) {
			appId = AppMetadataCache.getAppInfo(appId).getId();
		} else {
			appId = AppMetadataCache.getAppInfo("cas").getId();
		}
		DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(Long.valueOf(RequestContext.get().getUserId()), appId, "cas_capitalsumrpt", "47150e89000000ac");
		Long fisBankRollOrg = this.getFisBankRollOrg();
		// No defaults at all when the user has no authorized bank orgs.
		if (orgList.size() > 0) {
			// 资金账簿启用日期资金期初表,包含所有的资金主体
			DynamicObjectCollection coll = QueryServiceHelper.query("cas_cashmgtinit", "org as id",
					new QFilter[]{
							new QFilter("org", QCP.in, OrgHelper.getIdList(orgList)),
							new QFilter("isfinishinit", QCP.equals, "1")
					}, null);
			if (fisBankRollOrg != null) {
				//判断关联的fisbankroll组织是否是主体账簿, 显示关联的fisbankroll组织
				DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id",
						new QFilter[]{
								new QFilter("org", QCP.in, new Long[]{fisBankRollOrg}),
								new QFilter("isfinishinit", QCP.equals, "1")
						}, null);
				// The preferred org is used only if its init is finished; otherwise the first
				// finished org from coll is used.
				if (queryFisBankRollOrg.size() > 0) {
					this.getModel().setValue("org", new Object[]{ fisBankRollOrg });
					// 期间类型
					long periodTypeId = PeriodHelper.getPeriodTypeId(fisBankRollOrg);
					this.getModel().setValue("periodtype", periodTypeId);
					this.getView().setVisible(Boolean.FALSE, new String[]{ "periodtype" });
					DynamicObject initObj = PeriodHelper.getCasInitInfo(fisBankRollOrg);//资金账簿启用日期资金期初表
					DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");//当前期间
					if (currentPeriod != null) {
						this.getModel().setValue("periodfrom", currentPeriod.getPkValue());
						this.getModel().setValue("periodto", currentPeriod.getPkValue());
						this.getModel().setValue("datefrom", currentPeriod.getDate("begindate"));
						this.getModel().setValue("dateto", currentPeriod.getDate("enddate"));
					}
					// 查询方式为期间
					String type = this.getModel().getValue("timetype").toString();
					if ("1".equals(type)) {
						this.getView().setVisible(Boolean.TRUE, new String[]{ "periodfrom" });
						this.getView().setVisible(Boolean.TRUE, new String[]{ "periodto" });
					}
					this.getView().setVisible(Boolean.TRUE, new String[]{ "bank" });
					this.getView().setVisible(Boolean.TRUE, new String[]{ "accountproperty" });
					this.getView().setEnable(Boolean.TRUE, new String[]{ "accountproperty" });
					//本位币及汇率表
					Object baseCurrency = initObj.getDynamicObject("standardcurrency").getPkValue();
					this.getModel().setValue("calccurrency", baseCurrency);
					this.getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
				} else if (coll.size() > 0) {
					// Fallback org with the same defaults as in defaultOrg.
					long orgId = coll.get(0).getLong("id");
					Object[] arrObj = new Object[]{ orgId };
					this.getModel().setValue("org", arrObj);
					// 期间类型
					long periodTypeId = PeriodHelper.getPeriodTypeId(orgId);
					this.getModel().setValue("periodtype", periodTypeId);
					this.getView().setVisible(Boolean.FALSE, new String[]{ "periodtype" });
					DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);//资金账簿启用日期资金期初表
					DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");//当前期间
					if (currentPeriod != null) {
						this.getModel().setValue("periodfrom", currentPeriod.getPkValue());
						this.getModel().setValue("periodto", currentPeriod.getPkValue());
						this.getModel().setValue("datefrom", currentPeriod.getDate("begindate"));
						this.getModel().setValue("dateto", currentPeriod.getDate("enddate"));
					}
					this.getView().setVisible(Boolean.TRUE, new String[]{ "periodfrom" });
					this.getView().setVisible(Boolean.TRUE, new String[]{ "periodto" });
					this.getView().setVisible(Boolean.TRUE, new String[]{ "bank" });
					this.getView().setVisible(Boolean.TRUE, new String[]{ "accountproperty" });
					this.getView().setEnable(Boolean.TRUE, new String[]{ "accountproperty" });
					//本位币及汇率表
					Object baseCurrency = initObj.getDynamicObject("standardcurrency").getPkValue();
					this.getModel().setValue("calccurrency", baseCurrency);
					this.getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
				}
			}
		}
	}

	/**
	 * Collects period ids that can be picked. For each selected org whose period type equals the
	 * chosen one, it adds every period of that type from the org's start period to its current
	 * period, both ends included, once each. Example: two orgs of the chosen type spanning periods
	 * 2–5 and 4–7 yield the ids of periods 2 through 7.
	 */
	private List<Long> getprdIDs() {
		List<Long> periodIDs = new ArrayList<>();
		// 获取所有选中的组织
		DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue("org");
		// No orgs selected gives an empty list, so the picker's "id in" filter matches nothing.
		if (orgColl != null && orgColl.size() > 0) {
			//期间类型
			DynamicObject prd = (DynamicObject) this.getModel().getValue("periodtype");
			// Callers check that a period type is set before calling, since its id is read
			// directly.
			long selPeriodtype = prd.getLong("id");
			// 该期间类型对应的期间
			DynamicObjectCollection periodColl = PeriodHelper.getPeriodList(selPeriodtype);
			// 遍历公司，如果公司的期间类型与选中的一样，则取启用期间到当前期间内的所有期间
			for (int k = 0; k < orgColl.size(); k++) {
				// Orgs on a different period type contribute no periods.
				long periodTypeId = PeriodHelper.getPeriodTypeId(Long
						.parseLong(orgColl.get(k).getDynamicObject("fbasedataid").getPkValue().toString()));
				if (periodTypeId == selPeriodtype) {
					DynamicObject initObj = PeriodHelper
							.getCasInitInfo(
									Long.parseLong(orgColl.get(k).getDynamicObject("fbasedataid").getPkValue().toString()));// 资金账簿启用日期资金期初表
					// Start and current period come from the org's cash-management init record and
					// bound the range.
					DynamicObject beginPeriod = initObj.getDynamicObject("startperiod");// 启用期间
					DynamicObject endPeriod = initObj.getDynamicObject("currentperiod");
					for (DynamicObject period : periodColl) {
						// 只取启用期间到当前期间内的所有期间
						if ((PeriodHelper.after(period, beginPeriod) || PeriodHelper.equal(period, beginPeriod))
								&& (PeriodHelper.before(period, endPeriod) || PeriodHelper.equal(period, endPeriod))) {
							// Duplicate ids are skipped when org ranges overlap.
							if (!periodIDs.contains(period.getLong("id"))) {
								periodIDs.add(period.getLong("id"));
							}
						}
					}
				}
			}
		}
		return periodIDs;
	}

	/**
	 * 字段值变更
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is read; each case below hands the new value to
		// its own handler.
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object oldValue = valueSet[0].getOldValue();
		Object propValue = valueSet[0].getNewValue();
		switch (propName){
			case "org":
				DynamicObjectCollection orgColl = (DynamicObjectCollection) propValue;
				this.orgChange(orgColl); //使用组织
				// Account picks are cleared because both account pickers are filtered by org, and
				// the old picks may belong to orgs no longer selected.
				getModel().setValue("filter_bankaccountnumber", null);
				getModel().setValue("filter_accountcash", null);
				break;
			case "timetype": //查询方式
				this.timeTypeChange(propValue);
				break;
			case "category": //资金类型
				this.categoryChange(propValue);
				break;
			case "periodtype":  //期间类型
				this.periodtypeChange(oldValue,propValue);
				break;
			// The two date handlers keep the range ordered by moving the opposite end.
			case "datefrom":
				this.dateFromChange((Date)propValue);
				break;
			case "dateto":
				this.dateToChange((Date)propValue);
				break;
		}

	}

	/**
	 * 查询开始日期、结束日期校验
	 */
	private void dateFromChange(Date dateFrom) {
		// A start date later than the end date moves the end date up to it. Example: a start of
		// the 10th with an end of the 5th sets the end to the 10th. Either date being null skips
		// the check.
		Date dateTo = (Date) this.getModel().getValue("dateto");
		if(dateFrom != null && dateTo != null){
			if (dateFrom.after(dateTo)) {
				this.getModel().setValue("dateto", dateFrom);
			}
		}
	}

	/**
	 * Mirror of dateFromChange: an end date earlier than the start date pulls the start date back
	 * to it.
	 */
	private void dateToChange(Date dateTo) {
		Date dateFrom = (Date) this.getModel().getValue("datefrom");
		if(dateFrom != null && dateTo != null) {
			if (dateFrom.after(dateTo)) {
				this.getModel().setValue("datefrom", dateTo);
			}
		}
	}

	/**
	 * Reacts to a new org selection. A single org, or several orgs sharing one period type, gets
	 * that type set and hidden, plus periods, dates, report currency and exchange-rate table taken
	 * from the first org's init record. Mixed period types clear the type and the periods. An
	 * empty selection changes nothing.
	 */
	private void orgChange(DynamicObjectCollection orgColl) {
		// 如果选中一个公司或公司的期间类型相同则带出期间和期间类型
		if (orgColl == null || orgColl.size() == 0) {
			return;
		}
		// Only the first selected org is used to pick the single-org period type and the init
		// record.
		long selFirstOrg = Long
				.parseLong(orgColl.get(0).getDynamicObject("fbasedataid").getPkValue().toString());
		long periodTypeId = PeriodHelper.getPeriodTypeId(selFirstOrg);
		List<Long> periodTypeList = this.getPeriodTypeList(orgColl); //获取期间类型列表
		// One org: its own period type is used.
		if (orgColl.size() == 1) {
			this.getModel().setValue("periodtype", periodTypeId);
			this.getView().setVisible(Boolean.FALSE, new String[]{"periodtype"});
		} else if (periodTypeList.size() == 1) {
			this.getModel().setValue("periodtype", periodTypeList.get(0));
			this.getView().setVisible(Boolean.FALSE, new String[]{"periodtype"});
		} else {
			// Several period types: the user must choose one. The field is shown and required only
			// in query mode "1"; in any other mode it is just cleared.
			if (periodTypeList.size() > 1 && getModel().getValue("timetype").toString().equals("1")) {
				this.getView().setVisible(Boolean.TRUE, new String[]{"periodtype"});
				this.getModel().setValue("periodtype", null);
				((FieldEdit) this.getView().getControl("periodtype")).setMustInput(true);
			} else {
				this.getModel().setValue("periodtype", null);
			}
		}
		// Periods can only be filled from an init record when one period type applies; otherwise
		// the period range is cleared.
		if (orgColl.size() != 1 && periodTypeList.size() != 1) {
			this.getModel().setValue("periodfrom", null);
			this.getModel().setValue("periodto", null);
		} else {
			DynamicObject initObj = PeriodHelper
					.getCasInitInfo((Long) orgColl.get(0).getDynamicObject("fbasedataid").getPkValue());// 资金账簿启用日期资金期初表
			// An org without an init record leaves the periods, dates and currencies as they were.
			if (initObj != null) {
				DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");// 当前期间
				if (currentPeriod != null) {
					this.getModel().setValue("periodfrom", currentPeriod.getPkValue());
					this.getModel().setValue("periodto", currentPeriod.getPkValue());
					this.getModel().setValue("datefrom", currentPeriod.getDate("begindate"));
					this.getModel().setValue("dateto", currentPeriod.getDate("enddate"));
				}
				//本位币及汇率表
				Object baseCurrency = initObj.getDynamicObject("standardcurrency").getPkValue();
				this.getModel().setValue("calccurrency",baseCurrency);
				this.getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
			}
		}
		// The bank is cleared on every non-empty org change, because the bank picker's list
		// depends on the selected orgs.
		this.getModel().setValue("bank", null); //银行类别
	}

	/**
	 * Returns the distinct period type ids of the selected orgs in selection order. Example: orgs
	 * of types 10, 10 and 20 give [10, 20]. A null or empty collection gives an empty list.
	 */
	private List<Long> getPeriodTypeList(DynamicObjectCollection orgColl) {
		List<Long> periodTypeList = new ArrayList<>();    //使用组织中的期间类型列表
		if (orgColl != null && orgColl.size() > 0) {
			// 遍历使用组织的期间类型列表
			for (int i = 0; i < orgColl.size(); i++) {
				long periodTypeId = PeriodHelper.getPeriodTypeId(Long
						.parseLong(orgColl.get(i).getDynamicObject("fbasedataid").getPkValue().toString()));
				if (!periodTypeList.contains(periodTypeId)) {
					periodTypeList.add(periodTypeId);
				}
			}
		}
		return periodTypeList;
	}

	/**
	 * 改变查询方式
	 */
	private void timeTypeChange(Object propValue) {
		// A null or blank query mode leaves the layout unchanged.
		if (null == propValue || (StringUtils.isBlank(propValue))) {
			return;
		}
		// 如果是期间则隐藏日期
		if (TimeTypeEnum.BYPERIOD.getValue().intValue() == Integer.parseInt(propValue.toString())) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"datefrom", "dateto"});
			((FieldEdit) this.getView().getControl("datefrom")).setMustInput(false);
			((FieldEdit) this.getView().getControl("dateto")).setMustInput(false);
			this.getView().setVisible(Boolean.TRUE, new String[]{"periodfrom", "periodto"});
			((FieldEdit) this.getView().getControl("periodfrom")).setMustInput(true);
			((FieldEdit) this.getView().getControl("periodto")).setMustInput(true);
			// 使用组织
			DynamicObjectCollection orgColl = (DynamicObjectCollection) this.getModel().getValue("org");
			List<Long> prdTypeList = this.getPeriodTypeList(orgColl); // 使用组织的期间类型
			// The period type is shown only when the selected orgs use more than one; with a
			// single type it stays in whatever visibility state it had.
			if (prdTypeList.size() > 1) {
				this.getView().setVisible(Boolean.TRUE, new String[]{"periodtype"});
			}
		} else {
			//反之，选择日期则隐藏期间类型及期间
			this.getView().setVisible(Boolean.FALSE, new String[]{"periodfrom", "periodto"});
			((FieldEdit) this.getView().getControl("periodfrom")).setMustInput(false);
			((FieldEdit) this.getView().getControl("periodto")).setMustInput(false);
			// Date mode also hides the period type, because periods play no part in a date query.
			this.getView().setVisible(Boolean.FALSE, new String[]{"periodtype"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"datefrom", "dateto"});
			((FieldEdit) this.getView().getControl("datefrom")).setMustInput(true);
			((FieldEdit) this.getView().getControl("dateto")).setMustInput(true);
		}
	}

	/**
	 * 根据资金类型，更改页面布局
	 */
	private void categoryChange(Object propValue) {
		// Category "1" (cash) sets seldimension to 1 and locks account property to the fixed id
		// given. It hides account property, bank and bank account, and shows cash account.
		if (propValue.equals("1")) {
			getModel().setValue("seldimension", 1);
			getModel().setValue("accountproperty", new Object[]{"183705600155241472"});
			this.getView().setEnable(Boolean.FALSE, new String[]{"accountproperty"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"accountproperty"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"bank"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"filter_accountcash"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"filter_bankaccountnumber"});
		} else if (propValue.equals("2")) {
			this.getView().setEnable(Boolean.TRUE, new String[]{"accountproperty"});
			getModel().setValue("accountproperty", new Object[] {});
			this.getView().setVisible(Boolean.TRUE, new String[]{"accountproperty"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"bank"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"filter_accountcash"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"filter_bankaccountnumber"});
		} else {
			this.getView().setEnable(Boolean.TRUE, new String[]{"accountproperty"});
			getModel().setValue("accountproperty", new Object[] {});
			this.getView().setVisible(Boolean.TRUE, new String[]{"accountproperty"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"bank"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"filter_accountcash"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"filter_accountcash"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"filter_bankaccountnumber"});
		}
	}

	/**
	 * 期间类型变更时清空期间
	 */
	private void periodtypeChange(Object oldValue, Object propValue) {
		// The period range is cleared only when the period type actually changes: null to a value,
		// a value to null, or a different primary key. Re-selecting the same type keeps the chosen
		// periods.
		if ((oldValue == null && propValue != null)
				|| (oldValue != null && propValue == null)
				|| (oldValue != null && propValue != null
				&& !((DynamicObject)oldValue).getPkValue().equals(((DynamicObject)propValue).getPkValue()))){
			this.getModel().setValue("periodfrom", null);
			this.getModel().setValue("periodto", null);
		}
	}

	/**
	 * 查询条件校验
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Checks run in a fixed order, and the first failure shows a 3-second tip and returns
		// false. A missing filter is also rejected.
		FilterInfo filterInfo = queryParam.getFilter();
		if (filterInfo != null) {
			DynamicObjectCollection org = (DynamicObjectCollection) filterInfo.getValue("org");
			if(org == null || org.size() < 1){
				this.getView().showTipNotification(ResManager.loadKDString("使用组织条件不能为空！", "CapitalDayFormListPlugin_3", "fi-cas-report", new Object[0]), 3000);
				return false;
			}
			// 查询方式
			int timetype = filterInfo.getInt("timetype");
			// A query mode of 0 is treated as not chosen.
			if (timetype == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("查询方式不能为空！", "CapitalSumFormRpt_15", "fi-cas-report", new Object[0]), 3000);
				return false;
			}
			if (timetype == TimeTypeEnum.BYPERIOD.getValue().intValue()) {
				//期间
				DynamicObject beginPeriod = filterInfo.getDynamicObject("periodfrom");
				DynamicObject endPeriod = filterInfo.getDynamicObject("periodto");
				if (beginPeriod == null) {
					this.getView().showTipNotification(ResManager.loadKDString("开始期间不能为空！", "CapitalSumFormRpt_2", "fi-cas-report", new Object[0]), 3000);
					return false;
				}
				if (endPeriod == null) {
					this.getView().showTipNotification(ResManager.loadKDString("结束期间不能为空！", "CapitalSumFormRpt_3", "fi-cas-report", new Object[0]), 3000);
					return false;
				}
				// Period order is checked by comparing period ids numerically, so an end id below
				// the start id is rejected.
				if (endPeriod.getLong("id") < beginPeriod.getLong("id")) {
					this.getView().showTipNotification(ResManager.loadKDString("结束期间不能小于开始期间！", "CapitalSumFormRpt_4", "fi-cas-report", new Object[0]), 3000);
					return false;
				}
			} else {
				// 日期
				Date beginDate = filterInfo.getDate("datefrom");
				Date endDate = filterInfo.getDate("dateto");
				if (beginDate == null) {
					this.getView().showTipNotification(ResManager.loadKDString("开始日期不能为空！", "CapitalSumFormRpt_5", "fi-cas-report", new Object[0]), 3000);
					return false;
				}
				if (endDate == null) {
					this.getView().showTipNotification(ResManager.loadKDString("结束日期不能为空！", "CapitalSumFormRpt_6", "fi-cas-report", new Object[0]), 3000);
					return false;
				}
				// Equal start and end dates pass; only a start after the end is rejected.
				if (beginDate.after(endDate)) {
					this.getView().showTipNotification(ResManager.loadKDString("结束日期不能小于开始日期！", "CapitalSumFormRpt_7", "fi-cas-report", new Object[0]), 3000);
					return false;
				}
			}
			DynamicObjectCollection currency = (DynamicObjectCollection) filterInfo.getValue("currency");
			DynamicObject exratetable = (DynamicObject) filterInfo.getValue("exratetable");// 汇率表
			if (exratetable == null) {
				this.getView().showTipNotification(ResManager.loadKDString("汇率表条件不能为空！", "CapitalSumFormRpt_9", "fi-cas-report", new Object[0]), 3000);
				return false;
			}
			DynamicObject calccurrency = (DynamicObject) filterInfo.getValue("calccurrency");
			if (calccurrency == null) {
				this.getView().showTipNotification(ResManager.loadKDString("报告币别条件不能为空！", "CapitalSumFormRpt_10", "fi-cas-report", new Object[0]), 3000);
				return false;
			}
			List<String> noCurList = new ArrayList<>();
			// The exchange-rate check runs only when specific currencies were selected; with none
			// selected it is skipped.
			if (EmptyUtil.isNoEmpty(currency)) {
				// 找出汇率表中没有维护汇率的币别
				try (DataSet currencyDataSet = CapitalSumSet.getCurExr(exratetable.getLong("id"), calccurrency.getLong("id"))) {
					Map<Long, Long> curRelation = new HashMap<>();
					// A null DataSet collects no names, so the check passes.
					if (currencyDataSet != null) {
						Iterator<Row> it = currencyDataSet.iterator();
						while (it.hasNext()) {
							Row row = it.next();
							curRelation.put(row.getLong("orgcurid"), row.getLong("curid"));
						}
						for (int i = 0; i < currency.size(); ++i) {
							Long curId = currency.get(i).getLong("id");
							// A selected currency with no orgcurid row in the table is reported by
							// its localized name. Example: selecting USD and EUR against a table
							// holding only a USD row reports EUR.
							if (!curRelation.containsKey(curId)) {
								noCurList.add(currency.get(i).getLocaleString("name").getLocaleValue());
							}
						}
					}
				}
			}
			if (noCurList.size() > 0) {
				String msg = ResManager.loadKDString("为了能计算数据准确，统计无误！", "CapitalSumFormRpt_11", "fi-cas-report", new Object[0]);
				StringBuilder strMsg = new StringBuilder(msg);
				for (int j = 0; j < noCurList.size(); ++j) {
					// One "maintain rate" fragment is appended for each missing currency after the
					// lead sentence, and all are shown in one tip.
					strMsg.append(ResManager.loadKDString("请维护汇率表", "CapitalSumFormRpt_12", "fi-cas-report", new Object[0])).append(noCurList.get(j)).append(ResManager.loadKDString("汇率！", "CapitalSumFormRpt_13", "fi-cas-report", new Object[0]));
				}
				this.getView().showTipNotification(strMsg.toString(), 3000);
				return false;
			}
			// The base check is reached only after every check above has passed.
			return super.verifyQuery(queryParam);
		}
		return false;
	}

	/**
	 * Maps each org row to its "fbasedataid" primary key, in row order. The pk is cast to Long, so
	 * it must already be a Long.
	 */
	private List<Long> getIdList(DynamicObjectCollection coll) {
		List<Long> idList = new ArrayList<>(coll.size());
		for (int i = 0; i < coll.size(); ++i) {
			idList.add((Long) coll.get(i).getDynamicObject("fbasedataid").getPkValue());
		}
		return idList;
	}


	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		// Removes columns by field key from the generated list before the base class handles it.
		// Each loop runs from the end so that removing an entry does not shift indexes still to be
		// visited.
		ReportQueryParam queryParam = event.getQueryParam();
		FilterInfo filterInfo = queryParam.getFilter();
		//查询方式：日期
		if (filterInfo.getInt("timetype") == TimeTypeEnum.BYDATE.getValue().intValue()) {
			List<AbstractReportColumn> columns = event.getColumns();
			for (int i = columns.size() - 1; i >= 0; i--) {
				if (columns.get(i) instanceof ReportColumnGroup) {
					ReportColumnGroup column = (ReportColumnGroup) columns.get(i);
					if(("yearstart3").equals(column.getFieldKey()) || ("monthstart3").equals(column.getFieldKey()) || ("debitamount3").equals(column.getFieldKey()) || ("creditamount3").equals(column.getFieldKey())
							||("yeardebit3").equals(column.getFieldKey()) || ("yearcredit3").equals(column.getFieldKey()) || ("monthbalance3").equals(column.getFieldKey())){
						columns.remove(columns.get(i));
					}
				} else {
					ReportColumn column = (ReportColumn) columns.get(i);
					if(("period").equals(column.getFieldKey()) || ("unit").equals(column.getFieldKey()) || ("level").equals(column.getFieldKey()) || ("sumlevel").equals(column.getFieldKey()) || ("calccurrency1").equals(column.getFieldKey())){
						columns.remove(columns.get(i));
					}
				}
			}
		}else{
			// Any other mode drops the day-based column groups and the unit and calccurrency1
			// columns.
			List<AbstractReportColumn> columns = event.getColumns();
			for (int i = columns.size() - 1; i >= 0; i--) {
				if (columns.get(i) instanceof ReportColumnGroup) {
					ReportColumnGroup column = (ReportColumnGroup) columns.get(i);
					if(("daystart3").equals(column.getFieldKey()) || ("daydebitamount3").equals(column.getFieldKey()) || ("daycreditamount3").equals(column.getFieldKey()) || ("daybalance3").equals(column.getFieldKey())){
						columns.remove(columns.get(i));
					}
				} else {
					ReportColumn column = (ReportColumn) columns.get(i);
					if(("unit").equals(column.getFieldKey()) || ("calccurrency1").equals(column.getFieldKey())){
						columns.remove(columns.get(i));
					}
				}
			}
		}
		// 资金类型
		if (filterInfo.getString("category").equals("1")) {
			List<AbstractReportColumn> columns = event.getColumns();
			for (int i = columns.size() - 1; i >= 0; i--) {
				if(filterInfo.getInt("timetype") == TimeTypeEnum.BYPERIOD.getValue().intValue()){ //按期间
					if (columns.get(i) instanceof ReportColumn) {
						ReportColumn column = (ReportColumn) columns.get(i);
						if(("accountbank").equals(column.getFieldKey()) || ("acctpurpose").equals(column.getFieldKey())
								|| ("acctstyle").equals(column.getFieldKey())|| ("capitaltype").equals(column.getFieldKey())|| ("accttype").equals(column.getFieldKey())|| ("bankid").equals(column.getFieldKey())){
							columns.remove(columns.get(i));
						}
					}
				}else{
					if (columns.get(i) instanceof ReportColumn) {
						ReportColumn column = (ReportColumn) columns.get(i);
						if(("accountbank").equals(column.getFieldKey()) || ("acctpurpose").equals(column.getFieldKey())
								|| ("acctstyle").equals(column.getFieldKey())|| ("capitaltype").equals(column.getFieldKey())|| ("accttype").equals(column.getFieldKey())|| ("bankid").equals(column.getFieldKey())){
							columns.remove(columns.get(i));
						}
					}
				}

			}
		}
		else {
			// Other categories drop the cash-account group and column. Category "3" keeps the
			// capitaltype column; every other category here drops it as well.
			List<AbstractReportColumn> columns = event.getColumns();
			for (int i = columns.size() - 1; i >= 0; i--) {
				if (columns.get(i) instanceof ReportColumnGroup) {
					ReportColumnGroup column = (ReportColumnGroup) columns.get(i);
					if(("accountcash").equals(column.getFieldKey())){
						columns.remove(columns.get(i));
					}
				} else {
					ReportColumn column = (ReportColumn) columns.get(i);
					if(filterInfo.getString("category").equals("3")){
						if(("accountcash").equals(column.getFieldKey())){
							columns.remove(columns.get(i));
						}
					}else {
						if(("accountcash").equals(column.getFieldKey()) || ("capitaltype").equals(column.getFieldKey())){
							columns.remove(columns.get(i));
						}
					}
				}
			}
		}
		// The base handler runs on the already-pruned column list.
		super.afterCreateColumn(event);
	}
}
