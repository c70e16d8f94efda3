/*
 * Handles paying transfer bills. Each bill first gets its linked cash-account bill scope. A
 * DetailStatus is then built per entry row, keyed by the row's primary key: discarded rows carry
 * their discard details, and normal unpaid rows are marked paid with a pay date and submit time.
 * Bills sourced from passive payments or active receipts take those times from their source
 * transaction detail. All bills and the combined map go to BillSyncInfoObservable, whose syncInfo
 * notifies a BillPayObserver.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.business.opservice.transbill.observer.BillPayObserver;
import kd.tmc.fca.business.opservice.transbill.observer.BillSyncInfoObservable;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.helper.TransBillPushHelper;
import kd.tmc.fca.common.property.DetailStatus;

/**
 * <p>单据付款</p>
 */
public class TransBillPayService extends AbstractTmcBizOppService {
    private final static Log LOGGER = LogFactory.getLog(TransBillPayService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.addAll(TransBillPushHelper.buildSelectors());
        selector.add("entrymatchflag");
        selector.add("bankcheckflag");
        selector.add("paydate");
        selector.add("submitpaytime");
        selector.add("sourcebillid");
        selector.add("linkcasbillscope");
        selector.add("e_useorg");
        selector.add("acttradedate");
        selector.add("bookdate");
        selector.add("transbillbookdate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        LOGGER.info("TransBillPayService process begin");
        // The optional "paydate" variable uses yyyyMMdd; if it is blank, payDate stays null and a
        // default is chosen per row.
        String payDateStr = (String) getOperationVariable().get("paydate");
        Date payDate = null;
        Date systemTime = new Date();
        if (StringUtils.isNotBlank(payDateStr)) {
            payDate = DateUtils.stringToDate(payDateStr, "yyyyMMdd");
        }

        // Source detail IDs are gathered only from bills with a non-empty source id and a
        // passive-payment or active-receipt source type, so one batch query covers every bill.
        Set<Long> detailIds = Arrays.stream(dataEntities)
                .filter(d -> EmptyUtil.isNoEmpty(d.getLong("sourcebillid")) && (FcaTransSourceTypeEnum.PAYPASSIVE.getValue().equals(d.getString("sourcetype")) || FcaTransSourceTypeEnum.RECINITIATIVE.getValue().equals(d.getString("sourcetype"))))
                .map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
        Map<Long, DynamicObject> detailMap = new HashMap<>(detailIds.size());
        if (!detailIds.isEmpty()) {
            DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail_cas", "id, biztime, bizdate", new QFilter[]{
                    new QFilter("id", "in", detailIds)
            });
            // If the query returns an id twice, the merge function keeps the first row.
            detailMap = details.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (e1, e2) -> e1));
        }
        LOGGER.info("detailMap : {}", detailMap);
        // The map is shared across all bills in the batch, so each entry primary key is unique
        // across them.
        Map<String, DetailStatus> payDetailMap = new HashMap<>(16);
        for (DynamicObject data : dataEntities) {
            String sourceType = data.getString("sourcetype");
            Long sourceId = data.getLong("sourcebillid");
            //计算单据范围
            setBillScope(data);
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                Object state = entry.get("state");
                Object payStatus = entry.get("paystatus");
                Date actualPayDate = payDate;
                Date actualSubmitPayTime = systemTime;
                // Rows already paid successfully or in BEIPROC, and rows in any other state, get
                // no map entry.
                if (FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)) {
                    payDetailMap.put(String.valueOf(entry.getPkValue()), new DetailStatus(Boolean.TRUE, entry.getString("discard_reason"), entry.getDynamicObject("discard_user"), entry.getDate("discard_time"), entry.getString("payreturninfo")));
                } else if (FcaTransDetailStatusEnum.NORMAL.getValue().equals(state) && !FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus) && !FcaTransPayStatusEnum.BEIPROC.getValue().equals(payStatus)) {
                    Long currentUserId = RequestContext.get().getCurrUserId();
                    DetailStatus ds = new DetailStatus(FcaTransPayStatusEnum.PAYSUCCESS.getValue(), currentUserId);
                    // 被动付款单的业务日期是实际回单日期 实际付款时间是被动付款单的业务承接时间
                    if (EmptyUtil.isNoEmpty(sourceId) && (FcaTransSourceTypeEnum.PAYPASSIVE.getValue().equals(sourceType) || FcaTransSourceTypeEnum.RECINITIATIVE.getValue().equals(sourceType))) {
                        DynamicObject detail = detailMap.get(sourceId);
                        if (detail != null && detail.getDate("bizdate") != null) {
                            actualPayDate = detail.getDate("bizdate");
                        } else {
                            actualPayDate = DateUtils.stringToDate(DateUtils.formatString(systemTime, "yyyyMMdd"), "yyyyMMdd");
                        }
                        // The submit time stays at the current system time unless the source
                        // detail has a biztime.
                        if (detail != null && detail.getDate("biztime") != null) {
                            actualSubmitPayTime = detail.getDate("biztime");
                        }
                    } else {
                        // For other bills, the paydate variable is used when given; otherwise the
                        // date is today at midnight.
                        if (payDate == null) {
                            actualPayDate = DateUtils.stringToDate(DateUtils.formatString(systemTime, "yyyyMMdd"), "yyyyMMdd");
                        }
                    }
                    //勾兑标记：0 不需要匹配
                    if (!"0".equals(entry.getString("entrymatchflag"))) {
                        // Rows marked as needing no matching keep DetailStatus's own bank check
                        // flag instead of the row's value.
                        ds.setBankcheckflag(entry.getString("bankcheckflag"));
                    }
                    ds.setPayDate(actualPayDate);
                    ds.setSubmitPayTime(actualSubmitPayTime);
                    payDetailMap.put(String.valueOf(entry.getPkValue()), ds);
                }
            }
            // The map accumulates across bills, so each log line shows every row collected so far.
            LOGGER.info("payDetailMap：{}", payDetailMap);
        }

        // One observable receives all bills and the whole map, so the observer is notified once
        // for the batch.
        BillSyncInfoObservable billPayObservable = new BillSyncInfoObservable(Arrays.asList(dataEntities), payDetailMap);
        // 提交付款的观察者
        billPayObservable.addObserver(new BillPayObserver());
        // 通知观察者更新
        billPayObservable.syncInfo();
    }

    /**
     * 单据范围判断：
     * 1、单据状态为已支付，不处理
     * 2、单据状态不为已支付，取账号组的下级单据范围写入“关联资金账户单据范围”字段
     */
    private void setBillScope(DynamicObject data) {
        // Paid bills keep whatever linked bill scope they already have.
        if (BillStatusEnum.isPayed(data.getString("billstatus"))) {
            return;
        }
        //取出当前账号组
        DynamicObject accountGroup = data.getDynamicObject("acctgrpid");
        //账号组存在时，写入其下级单据范围
        if(EmptyUtil.isNoEmpty(accountGroup)) {
            String billScope = accountGroup.getString("linksuborgbillscope");
            // This overwrites any previous scope with the account group's sub-organization bill
            // scope; without an account group, the field is left unchanged.
            data.set("linkcasbillscope", billScope);
        }
    }
}
