/*
 * Checks whether a transfer bill may have its payment cancelled, and attaches every reason it may
 * not to that bill through addErrorMessage. validate runs the checks per bill in this order:
 * closed master account, bank-enterprise channel, entries eligible for cancelling, receipts
 * generated (checkIsPush), vouchers on downstream documents, bank-statement downloads
 * (checkTransDetailRef), and deletability of downstream documents (checkTargetBill). Two of these
 * checks `continue` and skip the rest for that bill. The others only add messages, so one bill can
 * collect several errors.
 */
package kd.tmc.fca.business.validate.transbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.business.opservice.transbill.tx.BranchServiceFactory;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.enums.LinkSubOrgBillScopeEnum;
import kd.tmc.fca.common.helper.SystemParameterHelper;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;

/**
 * <p>取消付款校验器</p>
 */
public class TransBillCancelPayValidator extends AbstractTmcBizOppValidator {

    /**
     * Records the downstream-bill map before and after it is narrowed to the four document types
     * checked for vouchers.
     */
    static final Log logger = LogFactory.getLog(TransBillCancelPayValidator.class);

    /**
     * Resource group passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "tmc-fca-business";
    private static final String IFM_RECTRANSBILL = "ifm_rectransbill";

    /**
     * Adds the bill properties that validate, checkIsPush and checkCasScope helpers read from the
     * data entity, including the entry collection and the bank account with its status.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");//明细
        selector.add("iscashbill");//已生成付款回单
        selector.add("isifmbill");//已生成内部金融账回单
        selector.add("isinneracccashbill");//已生成内部账号付款回单
        selector.add("accountbank");//银行账户
        selector.add("acctstatus");//银行账户状态
        selector.add("linkcasbillscope");//关联生成现金单据范围
        return selector;
    }

    /**
     * 校验
     */
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Each bill is validated on its own. Errors are attached to its ExtendedDataEntity, so one
        // failing bill does not stop the others.
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject accountBank = info.getDynamicObject("accountbank");
            // A closed master account adds an error but does not skip the bill, so later checks
            // may add more messages to it.
            if (EmptyUtil.isNoEmpty(accountBank) && BankAcctStatusEnum.CLOSED.getValue().equals(accountBank.getString("acctstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("母账户状态是已销户状态不允许操作取消付款。", "TransBillCancelPayValidator_10", SYSTEM_TYPE));
            }
            // The entity type name is used as the tracker source type and, in the voucher-error
            // overload, selects between the fca_transupbill and fca_transdownbill message sets.
            String name = info.getDataEntityType().getName();
            // 支付渠道是银企互联，不允许取消付款
            DynamicObjectCollection entries = info.getDynamicObjectCollection("entrys");
            // Stops all further checks for this bill; no other error is reported alongside this
            // one.
            if (isBeiPayChanel(entries)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("支付渠道是银企互联，不允许进行取消付款操作。", "TransBillCancelPayValidator_7", SYSTEM_TYPE));
                continue;
            }
            // 处理状态是弃用、支付状态不为付款成功的数据不进行处理
            int index = 0;
            // Counts entries that are discarded or not paid successfully. An empty entry list
            // gives 0 == 0 and is rejected. Example: 3 entries, 2 discarded and 1 paid
            // successfully gives index 2, which is not 3, so the bill proceeds.
            for (DynamicObject entry : entries) {
                if (isMismatch(entry)) {
                    index++;
                }
            }
            if (index == entries.size()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("没有符合条件的取消付款明细。", "TransBillCancelPayService_0", SYSTEM_TYPE));
                continue;
            }
            // 查询下游单据
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(name, new Long[]{info.getLong("id")});
            checkIsPush(dataEntity, targetBills);
            Set<String> bills = new HashSet<>(4);
            bills.add("cas_paybill");
            bills.add("ifm_transhandlebill");
            bills.add("cas_recbill");
            bills.add("ifm_rectransbill");
            logger.info("targetBills:{}", JSON.toJSONString(targetBills));
            // Keeps only the four listed types. Example: keys cas_paybill, gl_x and cas_recbill
            // reduce to cas_paybill and cas_recbill; a type absent from the map simply yields no
            // key.
            targetBills = targetBills.entrySet().stream()
                    .filter(e -> bills.contains(e.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            logger.info("targetBills filter:{}", JSON.toJSONString(targetBills));
            // Guarantees at most one voucher error per bill: the first surviving voucher found
            // across all types reports, and later ones are ignored.
            boolean flag = true;
            for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
                // 查询下游单据的凭证生成记录
                QFilter filter = new QFilter("sourcebillid", "in", entry.getValue());
                filter.and("billtype", "=", entry.getKey());
                DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid", new QFilter[]{filter});
                if (vouchersDaps.isEmpty()) {
                    continue;
                }
                // 查询凭证是否存在
                for (DynamicObject obj : vouchersDaps) {
                    // One gl_voucher query per tracker row. A tracker row whose voucher no longer
                    // exists returns an empty result and does not block cancelling.
                    QFilter covFilter = new QFilter("id", "=", Long.valueOf(obj.getString("voucherid")));
                    DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id,sourcebill,billno,sourcebilltype", new QFilter[]{covFilter});
                    if (!vouchers.isEmpty() && flag) {
                        flag = false;
                        // Passes the downstream type and its id so the message can show that
                        // document's bill number.
                        addErrorMessage(dataEntity, name, entry.getKey(), obj.getLong("sourcebillid"));
                    }
                }
            }
            //付款交易明细已下载对账单，不允许取消付款
            HashSet<Long> ifmIds = targetBills.get("ifm_transhandlebill");
            if (ifmIds != null && !ifmIds.isEmpty()) {
                Set<Long> ids = checkTransDetailRef("ifm_transhandlebill", new ArrayList<>(ifmIds));
                if (!ids.isEmpty()) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("付款交易明细已下载对账单，不允许进行取消付款操作。", "TransBillCancelPayValidator_11", SYSTEM_TYPE));
                }
            }
            //收款交易明细已下载对账单，不允许取消付款
            HashSet<Long> ifmRecIds = targetBills.get("ifm_rectransbill");
            if (ifmRecIds != null && !ifmRecIds.isEmpty()) {
                Set<Long> refIds = checkTransDetailRef("ifm_rectransbill", new ArrayList<>(ifmRecIds));
                if (!refIds.isEmpty()) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("收款交易明细已下载对账单，不允许进行取消付款操作。", "TransBillCancelPayValidator_12", SYSTEM_TYPE));
                }
            }
            // 校验下游单据能否删除
            checkTargetBill(dataEntity);
        }
    }

    /**
     * Finds bei_transdetail rows sourced from the given bills of the given type and returns the
     * source ids of rows flagged isdowntobankstate. An empty set means none were downloaded to a
     * statement; a bill with several flagged rows appears once.
     */
    public static Set<Long> checkTransDetailRef(String srcType, List<Long> ids) {
        QFilter transFilter = new QFilter("sourcebillid", "in", ids);
        transFilter.and("sourcebilltype", "=", srcType);
        DynamicObjectCollection transDynColls = QueryServiceHelper.query(
                "bei_transdetail",
                "id, sourcebillid, isdowntobankstate",
                new QFilter[]{transFilter});

        Set<Long> billIdSet = new HashSet<>(16);
        for (DynamicObject transDynColl : transDynColls) {
            if (transDynColl.getBoolean("isdowntobankstate")) {
                billIdSet.add(transDynColl.getLong("sourcebillid"));
            }
        }
        return billIdSet;
    }

    /**
     * Loads the downstream bill's number, then picks a message by upstream type and downstream
     * type. Combinations not listed add no message at all, for example ifm_transhandlebill under
     * fca_transupbill, or any upstream type other than the two named. Because of the flag in
     * validate, that can leave a voucher unreported.
     */
    private void addErrorMessage(ExtendedDataEntity dataEntity, String name, String key, Long id) {
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(id, key, "billno");
        String billNo = entity.getString("billno");
        if ("fca_transupbill".equals(name)) {
            switch (key) {
                case "cas_paybill":
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("子账户银行账号付款回单【%s】已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_0", SYSTEM_TYPE), billNo));
                    break;
                case "cas_recbill":
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("子账户银行账号收款回单“%s”已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_1", SYSTEM_TYPE), billNo));
                    break;
                case IFM_RECTRANSBILL:
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("子账户内部账号关联的内部金融收款交易处理单【%s】已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_2", SYSTEM_TYPE), billNo));
                    break;
                default:
                    break;
            }
        } else if ("fca_transdownbill".equals(name)) {
            // The same downstream type maps to different resource ids and texts here than in the
            // upload branch, for example cas_paybill refers to the internal account's payment
            // receipt.
            switch (key) {
                case "cas_recbill":
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("子账户银行账号收款回单“%s”已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_3", SYSTEM_TYPE), billNo));
                    break;
                case "cas_paybill":
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("子账户内部账号对应的付款回单【%s】已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_4", SYSTEM_TYPE), billNo));
                    break;
                case "ifm_transhandlebill":
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("子账户内部账号关联的内部金融付款交易处理单【%s】已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_5", SYSTEM_TYPE), billNo));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True when the entry cannot take part in cancelling: it is discarded, or its pay status is
     * anything other than PAYSUCCESS, including null.
     */
    private boolean isMismatch(DynamicObject entry) {
        String state = entry.getString("state");
        String payStatus = entry.getString("paystatus");
        return FcaTransDetailStatusEnum.DISCARD.getValue().equals(state) || !FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus);
    }

    /**
     * 未弃用的明细中存在支付渠道为“银企互联”的明细时，不允许进行“取消付款”操作
     *
     * @param entries 明细
     * @return 是否银企互联
     */
    private boolean isBeiPayChanel(DynamicObjectCollection entries) {
        // Discarded entries are ignored even when their channel is BEI. Only a live BEI entry
        // blocks the bill.
        return entries.stream().anyMatch(e -> {
            boolean flag = false;
            if (!FcaTransDetailStatusEnum.DISCARD.getValue().equals(e.getString("state"))) {
                flag = FcaTransPayChanEnum.BEI.getValue().equals(e.getString("paychanel"));
            }
            return flag;
        });
    }

    /**
     * Both scope results are computed once per bill from linkcasbillscope and the tracker map. The
     * entries are then reloaded by primary key with only the receipt flags, pay status and
     * sub-account company. The loop ends after the first entry that produced any error, so at most
     * one entry's messages are added.
     */
    public void checkIsPush(ExtendedDataEntity dataEntity, Map<String, HashSet<Long>> targetBills) {
        //查询业务单据
        DynamicObject billObj = dataEntity.getDataEntity();
        String entityName = billObj.getDataEntityType().getName();
        boolean unableCancelPayWhenBillCasScopeEmpty = this.checkWhenBillCasScopeEmpty(billObj, targetBills);
        boolean unableCancelPayWhenBillCasScopeHasValue = this.checkWhenBillCasScopeHasValue(billObj, targetBills);
        DynamicObject info = BusinessDataServiceHelper.loadSingle(dataEntity.getBillPkId(), entityName, "entrys.subacct_company," +
                "entrys.iscashbill,entrys.isinneracccashbill,entrys.isifmbill,entrys.paystatus");
        DynamicObjectCollection entries = info.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entries) {
            // Entries not paid successfully cannot have receipts to cancel and are skipped.
            if (isNotPaySuccess(entry)) {
                continue;
            }
            boolean flag = false;
            if (!entry.getBoolean("iscashbill")) {
                // A missing bank receipt is reported only when both scope checks return true;
                // either returning false exempts the entry.
                if (unableCancelPayWhenBillCasScopeEmpty && unableCancelPayWhenBillCasScopeHasValue) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("子账户银行账号付款回单未生成，无法取消付款。",
                            "TransBillPayPushCasValidator_13", SYSTEM_TYPE));
                    flag = true;
                }
            }
            DynamicObject subOrg = entry.getDynamicObject("subacct_company");
            // The internal-account checks apply only when the sub-account company shows internal
            // accounts and the bill is an inner-account transfer. subacct_company must be present
            // for getLong to run.
            if (SystemParameterHelper.isShowInternalAccount(subOrg.getLong("id"))
                    && TransBillHelper.isInnerAcctTrans(dataEntity.getDataEntity())) {
                if (!entry.getBoolean("isinneracccashbill")) {
                    if (unableCancelPayWhenBillCasScopeEmpty) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("子账户内部账号付款回单未生成，无法取消付款。",
                                "TransBillPayPushCasValidator_14", SYSTEM_TYPE));
                        flag = true;
                    }
                }
                // A missing internal financial receipt is reported regardless of linkcasbillscope.
                if (!entry.getBoolean("isifmbill")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("内部金融回单未生成，无法取消付款。",
                            "TransBillPayPushCasValidator_15", SYSTEM_TYPE));
                    flag = true;
                }
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * Returns false only when linkcasbillscope is empty and neither the inner-account receipt type
     * nor the bank receipt type has downstream ids. Example: empty scope with two cas ids gives
     * true. Otherwise it returns true.
     */
    private boolean checkWhenBillCasScopeEmpty(DynamicObject billObj, Map<String, HashSet<Long>> targetBills) {
        String entityName = billObj.getDataEntityType().getName();
        String innerCasBillName = TransBillPushHelper.getInnerAccTransCasTargetEntityName(entityName);
        String casBillName = TransBillPushHelper.getCasTargetEntityName(entityName);
        String billScope = billObj.getString("linkcasbillscope");
        boolean innerCasBillEmpty = EmptyUtil.isEmpty(targetBills.get(innerCasBillName));
        boolean casBillNameEmpty = EmptyUtil.isEmpty(targetBills.get(casBillName));
        if (EmptyUtil.isEmpty(billScope) && innerCasBillEmpty && casBillNameEmpty) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns false only when a scope is set, that scope excludes SUB_ACCOUNT, and there are no
     * bank receipt ids. An empty scope always gives true, leaving the decision to
     * checkWhenBillCasScopeEmpty.
     */
    private boolean checkWhenBillCasScopeHasValue(DynamicObject billObj, Map<String, HashSet<Long>> targetBills) {
        String entityName = billObj.getDataEntityType().getName();
        String casBillName = TransBillPushHelper.getCasTargetEntityName(entityName);
        String billScope = billObj.getString("linkcasbillscope");
        boolean casBillNameEmpty = EmptyUtil.isEmpty(targetBills.get(casBillName));
        if (EmptyUtil.isNoEmpty(billScope)) {
            boolean notContainSubAccount = !TransBillHelper.checkLinkGenerateCasBillScope(billObj, LinkSubOrgBillScopeEnum.SUB_ACCOUNT);
            if (notContainSubAccount && casBillNameEmpty) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * True for every status other than PAYSUCCESS, so unknown, failed and null statuses are all
     * skipped by checkIsPush.
     */
    private boolean isNotPaySuccess(DynamicObject entry) {
        String payStatus = entry.getString("paystatus");
        return !FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus);
    }

    /**
     * 校验下游单据能否删除
     *
     * @param dataEntity 业务单据
     */
    private void checkTargetBill(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        // The clone is modified below so that the data entity being validated keeps its real flags
        // and pay status.
        DynamicObject cloneBill = (DynamicObject) OrmUtils.clone(bill, bill.getDataEntityType(), true, false);
        DynamicObjectCollection entries = cloneBill.getDynamicObjectCollection("entrys");
        // The branch validators receive the bill with all receipt flags cleared and pay status
        // INIT, the same values on every entry.
        for (DynamicObject entry : entries) {
            entry.set("iscashbill", "0");
            entry.set("isifmbill", "0");
            entry.set("isinneracccashbill", "0");
            entry.set("paystatus", FcaTransPayStatusEnum.INIT.getValue());
        }
        // Inner-account transfers check deletion of the internal financial documents and the
        // inner-account receipts. Other bills check deletion of journals instead.
        if (TransBillHelper.isInnerAcctTrans(cloneBill)) {
            List<DynamicObject> isInnerAccountList = new ArrayList<>(1);
            isInnerAccountList.add(cloneBill);
            // 校验删除内部金融单据
            OperationResult validDeleteIfmResult = (OperationResult) BranchServiceFactory.getBranchService(BranchCodeEnum.DELETE_IFM).valid(isInnerAccountList);
            if (!validDeleteIfmResult.isSuccess()) {
                // Formats each failure as the branch name followed by the decoded error text from
                // the OperationResult.
                String message = String.format(ResManager.loadKDString("“%1$s”，校验异常：%2$s", "TransBillCancelPayValidator_6", SYSTEM_TYPE),
                        BranchCodeEnum.DELETE_IFM.getName(), TmcOperateServiceHelper.decodeErrorMsg(validDeleteIfmResult));
                addErrorMessage(dataEntity, message);
            }
            // 校验删除内部账号回单
            OperationResult validDeleteInnerCasResult = (OperationResult) BranchServiceFactory.getBranchService(BranchCodeEnum.DELETE_INNER_CAS).valid(isInnerAccountList);
            if (!validDeleteInnerCasResult.isSuccess()) {
                String message = String.format(ResManager.loadKDString("“%1$s”，校验异常：%2$s", "TransBillCancelPayValidator_6", SYSTEM_TYPE),
                        BranchCodeEnum.DELETE_INNER_CAS.getName(), TmcOperateServiceHelper.decodeErrorMsg(validDeleteInnerCasResult));
                addErrorMessage(dataEntity, message);
            }
        } else {
            List<DynamicObject> noInnerAccountList = new ArrayList<>(1);
            noInnerAccountList.add(cloneBill);
            // 校验删除日记账
            OperationResult validDeleteJournalResult = (OperationResult) BranchServiceFactory.getBranchService(BranchCodeEnum.DELETE_JOURNAL).valid(noInnerAccountList);
            if (!validDeleteJournalResult.isSuccess()) {
                String message = String.format(ResManager.loadKDString("“%1$s”，校验异常：%2$s", "TransBillCancelPayValidator_6", SYSTEM_TYPE),
                        BranchCodeEnum.DELETE_JOURNAL.getName(), TmcOperateServiceHelper.decodeErrorMsg(validDeleteJournalResult));
                addErrorMessage(dataEntity, message);
            }
        }
        // The bank receipt deletion check runs for both kinds of bill, after the branch-specific
        // checks.
        List<DynamicObject> billList = new ArrayList<>(1);
        billList.add(cloneBill);
        // 校验删除回单
        OperationResult validDeleteCasResult = (OperationResult) BranchServiceFactory.getBranchService(BranchCodeEnum.DELETE_CAS).valid(billList);
        if (!validDeleteCasResult.isSuccess()) {
            String message = String.format(ResManager.loadKDString("“%1$s”，校验异常：%2$s", "TransBillCancelPayValidator_6", SYSTEM_TYPE),
                    BranchCodeEnum.DELETE_CAS.getName(), TmcOperateServiceHelper.decodeErrorMsg(validDeleteCasResult));
            addErrorMessage(dataEntity, message);
        }
    }
}
