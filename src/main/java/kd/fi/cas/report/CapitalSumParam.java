/*
 * Carries the inputs of the capital summary query as mutable fields with paired getters and
 * setters and no logic of their own. Nothing is validated or copied, so each getter returns
 * exactly the object last passed to its setter. Until they are set, collections and object
 * references stay null, and primitive fields read as 0 or false. Readers must therefore treat an
 * unset selection as null, not as an empty collection.
 */
package kd.fi.cas.report;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 资金汇总表查询参数
 */
public class CapitalSumParam {

    /**
     * The selection collections are stored as passed, so later changes the caller makes to them
     * are visible here.
     */
    private DynamicObjectCollection orgs;
    private DynamicObjectCollection accountcashs;
    private DynamicObjectCollection bankaccounts;
    private DynamicObjectCollection banks;
    private DynamicObjectCollection accountPropertys;
    private DynamicObjectCollection currencys;
    /**
     * category, timeType and selDimension are primitive ints, so an unset one reads as 0.
     */
    private int category;
    private int timeType;
    private int selDimension;
    /**
     * Period type plus first and last period; these stay null when only the date fields are
     * filled.
     */
    private DynamicObject periodType;
    private DynamicObject periodFrom;
    private DynamicObject periodTo;
    /**
     * The date range stays null unless it is set explicitly.
     */
    private Date dateFrom;
    private Date dateTo;
    /**
     * Held as a plain string; this class does not interpret it.
     */
    private String statisticUnit;
    /**
     * Both are loaded object references and may be null.
     */
    private DynamicObject exrateTable;
    private DynamicObject calcCurrency;
    /**
     * Both flags read false when they have never been set.
     */
    private boolean notShowZero;
    private boolean showCloseAcct;

    public DynamicObjectCollection getOrgs() {
        return orgs;
    }

    public void setOrgs(DynamicObjectCollection orgs) {
        this.orgs = orgs;
    }

    public DynamicObjectCollection getAccountcashs() {
        return accountcashs;
    }

    public void setAccountcashs(DynamicObjectCollection accountcashs) {
        this.accountcashs = accountcashs;
    }

    public DynamicObjectCollection getBankaccounts() {
        return bankaccounts;
    }

    public void setBankaccounts(DynamicObjectCollection bankaccounts) {
        this.bankaccounts = bankaccounts;
    }

    public DynamicObjectCollection getBanks() {
        return banks;
    }

    public void setBanks(DynamicObjectCollection banks) {
        this.banks = banks;
    }

    public DynamicObjectCollection getAccountPropertys() {
        return accountPropertys;
    }

    public void setAccountPropertys(DynamicObjectCollection accountPropertys) {
        this.accountPropertys = accountPropertys;
    }

    public DynamicObjectCollection getCurrencys() {
        return currencys;
    }

    public void setCurrencys(DynamicObjectCollection currencys) {
        this.currencys = currencys;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public int getSelDimension() {
        return selDimension;
    }

    public void setSelDimension(int selDimension) {
        this.selDimension = selDimension;
    }

    public DynamicObject getPeriodType() {
        return periodType;
    }

    public void setPeriodType(DynamicObject periodType) {
        this.periodType = periodType;
    }

    public DynamicObject getPeriodFrom() {
        return periodFrom;
    }

    public void setPeriodFrom(DynamicObject periodFrom) {
        this.periodFrom = periodFrom;
    }

    public DynamicObject getPeriodTo() {
        return periodTo;
    }

    public void setPeriodTo(DynamicObject periodTo) {
        this.periodTo = periodTo;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public String getStatisticUnit() {
        return statisticUnit;
    }

    public void setStatisticUnit(String statisticUnit) {
        this.statisticUnit = statisticUnit;
    }

    public DynamicObject getExrateTable() {
        return exrateTable;
    }

    public void setExrateTable(DynamicObject exrateTable) {
        this.exrateTable = exrateTable;
    }

    public DynamicObject getCalcCurrency() {
        return calcCurrency;
    }

    public void setCalcCurrency(DynamicObject calcCurrency) {
        this.calcCurrency = calcCurrency;
    }

    /**
     * Boolean getters use the get prefix rather than is, so code that looks up properties by name
     * must use getNotShowZero and getShowCloseAcct.
     */
    public boolean getNotShowZero() {
        return notShowZero;
    }

    public void setNotShowZero(boolean notShowZero) {
        this.notShowZero = notShowZero;
    }

    public boolean getShowCloseAcct() {
        return showCloseAcct;
    }

    public void setShowCloseAcct(boolean showCloseAcct) {
        this.showCloseAcct = showCloseAcct;
    }
}
