/*
 * Carries the outcome decided for one transfer detail: either a discard or a payment. The
 * five-argument constructor fills only the discard fields, and the two-argument one fills only
 * payStatus and payUser. Pay date, submit time and bank-check flag are set afterwards through
 * setters. Unset fields stay null, and discard stays false.
 */
package kd.tmc.fca.common.property;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 划拨明细的付款结果：付款状态、付款人、付款日期、提交付款时间、对账标记；或作废信息。
 */
public class DetailStatus {

    private boolean discard;
    private String discardReason;
    private DynamicObject discardUser;
    private Date discardTime;
    private String payReturnInfo;
    private String payStatus;
    private Long payUser;
    private Date payDate;
    private Date submitPayTime;
    private String bankcheckflag;

    /** 作废明细的状态。 */
    public DetailStatus(Boolean discard, String discardReason, DynamicObject discardUser, Date discardTime, String payReturnInfo) {
        // A null Boolean counts as not discarded.
        this.discard = Boolean.TRUE.equals(discard);
        this.discardReason = discardReason;
        this.discardUser = discardUser;
        this.discardTime = discardTime;
        this.payReturnInfo = payReturnInfo;
    }

    /** 付款明细的状态。 */
    public DetailStatus(String payStatus, Long payUser) {
        this.payStatus = payStatus;
        this.payUser = payUser;
    }

    public boolean isDiscard() {
        return discard;
    }

    public String getDiscardReason() {
        return discardReason;
    }

    public DynamicObject getDiscardUser() {
        return discardUser;
    }

    public Date getDiscardTime() {
        return discardTime;
    }

    public String getPayReturnInfo() {
        return payReturnInfo;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public Long getPayUser() {
        return payUser;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public Date getSubmitPayTime() {
        return submitPayTime;
    }

    public void setSubmitPayTime(Date submitPayTime) {
        this.submitPayTime = submitPayTime;
    }

    public String getBankcheckflag() {
        return bankcheckflag;
    }

    public void setBankcheckflag(String bankcheckflag) {
        this.bankcheckflag = bankcheckflag;
    }

    @Override
    public String toString() {
        // Discarded rows print as discard:reason and others as status@date. For example, a payment
        // row prints paysuccess@null before setPayDate is called.
        return discard ? "discard:" + discardReason : payStatus + "@" + payDate;
    }
}
