/*
 * Prepares trade receipt bills for saving. It fills default dates, totals the entry amounts into
 * the header, sets header and entry match amounts and flags from the source type, defaults the
 * link-query scope and bank, and fills missing inner accounts on entries. Before the per-bill
 * loop, one batch lookup loads the inner accounts for every entry that has a sub-account but no
 * inner account. For push bills that were not loaded from the database, fillByWork resolves the
 * first entry's sub-account, account group and use org, and records a link in a map keyed by
 * source bill id. After all bills are done, that map goes to WriteDetailService through a global
 * transaction session marked asynchronous.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.business.service.WriteDetailParam;
import kd.tmc.fca.common.enums.ReceredWayEnum;
import kd.tmc.fca.common.helper.TransBillHelper;

/**
 * 交易回单保存服务
 */
public class TransBillSaveService extends AbstractTmcBizOppService {
    private static final Log LOGGER = LogFactory.getLog(TransBillSaveService.class);

    /**
     * Extends the parent's field list with the amounts, timestamps, bank fields and link scope
     * that process reads and writes.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("transamt");
        selector.add("amount");
        selector.add("createtime");
        selector.add("modifytime");
        selector.add("bank");
        selector.add("accountbank");
        selector.add("linkcasbillscope");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        LOGGER.info("TransBillSaveService begin");
        //回写明细信息：key为来源单据id，value为关联关系
        HashMap<Long,HashMap<String,Object>> recInfo = new HashMap<>(4);
        //获取未填内部账户且有子账户的分录
        List<DynamicObject> list = Arrays.stream(dataEntities).map(d -> d.getDynamicObjectCollection("entrys"))
                .flatMap(e -> e.stream().filter(d -> d.getDynamicObject("inneracctbank") == null && d.getDynamicObject("subacct") != null)).collect(Collectors.toList());
        // Keyed by the string from TransBillHelper.buildKey built from company, use org and
        // currency ids; each value maps a sub-account id to its inner account. It stays empty when
        // no entry needs a lookup, so the containsKey check in the entry loop then never matches.
        Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = new HashMap<>(16);
        // Maps an inner account id to the bank account that is written into the entry's
        // inneracctbank.
        Map<Object, DynamicObject> innerAcctMap = new HashMap<>(1);
        // One batch query for all bills, using the sub-accounts as they stand before fillByWork
        // runs. An account that fillByWork sets later is found only if its id was already among
        // these.
        if (!list.isEmpty()) {
            Set<Object> bankAccountIds = list.stream().map(r -> r.getDynamicObject("subacct").getPkValue()).collect(Collectors.toSet());
            orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
            Set<DynamicObject> innerAccounts = new HashSet<>(16);
            // Flattens the per-key maps into one set, so the bank accounts of all inner accounts
            // are fetched in a single call.
            for (Map<Object, DynamicObject> map : orgInnerAccountMap.values()) {
                map.forEach((k, v) -> innerAccounts.add(v));
            }
            innerAcctMap = TransBillHelper.getBankAcctByInnerAcct(innerAccounts);
        }
        for (DynamicObject data : dataEntities) {
            // 自动生成时，创建时间取修改时间
            if("true".equals(operationVariable.get("byAutoTrans"))){
                data.set("createtime",data.get("modifytime"));
            }
            // A missing header book date takes the bill date; entry book dates in the next loop
            // are defaulted the same way.
            if(EmptyUtil.isEmpty(data.getDate("transbillbookdate"))){
                data.set("transbillbookdate",data.getDate("transbilldate"));
            }
            DynamicObjectCollection details = data.getDynamicObjectCollection("entrys");
            for (DynamicObject detail : details) {
                if(EmptyUtil.isEmpty(detail.getDate("bookdate"))){
                    detail.set("bookdate",data.getDate("transbilldate"));
                }
            }
            // The header amount is always recomputed as the sum of entry transamt. For example,
            // entries of 100 and 250.50 give 350.50, and an empty entry list gives zero.
            BigDecimal amount = details.stream().filter(Objects::nonNull).map(o -> o.getBigDecimal("transamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            data.set("amount", amount);
            // Runs after the amount is set and before the entry loop. It may replace the first
            // entry's sub-account and the header account group, and a non-null result makes every
            // entry below use that one sub-account.
            Long acctSonId = fillByWork(data,recInfo);
            // 连查范围为空,给单据赋值，无值时，默认为子账户，子内部账户
            // 连查范围 SUB_ACCOUNT 子账户 SUB_INNER_ACCOUNT 子内部账户
            if (EmptyUtil.isEmpty(data.getString("linkcasbillscope"))) {
                DynamicObject accountGroup = data.getDynamicObject("acctgrpid");
                // The group's scope is copied only when the loaded group carries
                // linksuborgbillscope; otherwise both sub-account scopes are set as one
                // comma-wrapped string.
                if(EmptyUtil.isNoEmpty(accountGroup) && accountGroup.containsProperty("linksuborgbillscope")){
                    String billScope = accountGroup.getString("linksuborgbillscope");
                    data.set("linkcasbillscope",billScope);
                }else {
                    data.set("linkcasbillscope",",SUB_ACCOUNT,SUB_INNER_ACCOUNT,");
                }

            }
            DynamicObjectCollection entryCol = data.getDynamicObjectCollection("entrys");
            DynamicObject company = data.getDynamicObject("company");
            DynamicObject currency = data.getDynamicObject("currency");
            Object manBank = data.get("bank");
            DynamicObject manAcctBank = data.getDynamicObject("accountbank");
            if (EmptyUtil.isNoEmpty(manAcctBank) && EmptyUtil.isEmpty(manBank)){
                //若输入了银行账号但未输入银行信息，则根据银行账号自动回填银行信息
                data.set("bank_id", manAcctBank.getDynamicObject("bank").getPkValue());
            }
            // Read back after being set above, so it equals the entry total.
            BigDecimal payAmount = data.getBigDecimal("amount");
            String source = data.getString("sourcetype");
            // 付款或收款被动生成，匹配金额等于交易金额，匹配状态等于已匹配
            boolean isPush = "paypassive".equals(source) || "recinitiative".equals(source);
            if (isPush) {
                data.set("matchamount", payAmount);
                data.set("unmatchamount", BigDecimal.ZERO);
                data.set("matchflag", "1");
            }
            else if (data.getString("matchflag") == null || data.getString("matchflag").trim().length() < 1 || "0".equals(data.getString("matchflag"))) {
                data.set("matchamount", BigDecimal.ZERO);
                data.set("unmatchamount", payAmount);
                data.set("matchflag", "0");
            }
            for (DynamicObject entry : entryCol){
                // 当前遍历单行交易金额
                BigDecimal transAmount = entry.getBigDecimal("transamt");
                // 当前行使用组织
                DynamicObject useOrg = entry.getDynamicObject("e_useorg");
                // 付款被动生成时，给单据分录的匹配金额、匹配状态、未匹配金额字段赋值
                if (isPush){
                    entry.set("entrymatchamount", transAmount);
                    entry.set("entryunmatchamount", BigDecimal.ZERO);
                    entry.set("entrymatchflag", "1");
                }
                // 若无值，则默认为未匹配
                else if (entry.getString("entrymatchflag") == null ||
                        entry.getString("entrymatchflag").trim().length() < 1 || "0".equals(entry.getString("entrymatchflag"))) {
                    entry.set("entrymatchamount", BigDecimal.ZERO);
                    entry.set("entryunmatchamount", transAmount);
                    entry.set("entrymatchflag", "0");
                }
                DynamicObject subAccount;
                // A non-null id from fillByWork overrides each entry's own sub-account, and that
                // account is loaded from bd_accountbanks again for every entry.
                if(acctSonId == null){
                    subAccount = entry.getDynamicObject("subacct");
                }else {
                    subAccount = BusinessDataServiceHelper.loadSingle(acctSonId, "bd_accountbanks");
                }
                // An inner account is filled only when the entry has none yet and company,
                // currency, use org and sub-account are all present.
                if (company != null && currency != null && useOrg != null && subAccount != null && entry.get("inneracctbank") == null) {
                    String key = TransBillHelper.buildKey(company.getPkValue().toString(), useOrg.getPkValue().toString(), currency.getPkValue().toString());
                    if (orgInnerAccountMap.containsKey(key)) {
                        DynamicObject innerAccount = orgInnerAccountMap.get(key).get(subAccount.getPkValue());
                        if (innerAccount != null) {
                            // An inner account whose currency list lacks the bill currency is
                            // discarded. For example, a USD bill against an inner account allowing
                            // only CNY leaves inneracctbank empty.
                            DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                            List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());
                            if (!currencyIdList.contains(currency.getPkValue())) {
                                innerAccount = null;
                            }
                        }
                        if (innerAccount != null && innerAcctMap != null) {
                            // If innerAcctMap has no bank account for this inner account, get
                            // returns null and the field stays null.
                            entry.set("inneracctbank", innerAcctMap.get(innerAccount.getPkValue()));
                        }
                    }
                }
            }

        }
        // Only new push bills add to recInfo, so ordinary saves start no session.
        if(recInfo.size() > 0){
            List<String> ids = new ArrayList<>(recInfo.size());
            for(Map.Entry<Long,HashMap<String,Object>> entry : recInfo.entrySet()){
                // Source bill ids are collected as strings to serve as the session's business
                // info.
                ids.add(String.valueOf(entry.getKey()));
            }
            WriteDetailParam param = new WriteDetailParam();
            param.setRecInfo(recInfo);
            // Opens a global transaction session on the tmc route and registers WriteDetailService
            // with the collected links; the session is marked asynchronous with business type
            // workbench.
            ECGlobalSession.begin("WRITE_DETAIL_FCA", DBRoute.of("tmc"), true);
            ECGlobalSession.setAsync(true);
            ECGlobalSession.setBusinessType("workbench");
            ECGlobalSession.setBusinessInfo(ids);
            ECGlobalSession.register("tmc","fca","WriteDetailService",param,null,"");
        }
        LOGGER.info("TransBillSaveService end");
    }

    /**
     * 业务数据首先回填,首先需要判断是不是用户从工作台手工添加,以及从数据库加载的
     *  如果不是,则需要根据子账户和币种来找对应的账组信息
     */
    private Long fillByWork(DynamicObject data,HashMap<Long,HashMap<String,Object>> recInfo) {
        String source = data.getString("sourcetype");
        // 付款或收款被动生成，匹配金额等于交易金额，匹配状态等于已匹配
        boolean isPush = "paypassive".equals(source) || "recinitiative".equals(source);
        boolean isFromDB = data.getDataEntityState().getFromDatabase();
        // 从数据库加载出来的,肯定不是从工作台过来的
        if(!isPush || isFromDB){
            return null;
        }
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
        if(entrys.isEmpty()){
            return null;
        }
        String ruleWay = "", ruleName = "";
        // The entity name sets the direction recorded in the link: fca_transupbill records "rec",
        // and every other entity records "pay".
        String entityName = data.getDataEntityType().getName();
        // 默认付款
        String type = "pay";
        if(StringUtils.equals(entityName,"fca_transupbill")){
            // 收款
            type = "rec";
        }
        DynamicObject currency = data.getDynamicObject("currency");
        // Only the first entry is resolved and linked; the other entries keep their own values.
        DynamicObject detail = entrys.get(0);
        Long sonAccId = null;
        if (detail.getDynamicObject("subacct")!=null){
            sonAccId = detail.getDynamicObject("subacct").getLong("id");
        }
        // Left null when the bill has no currency.
        QFilter currencyQFilter = null;
        if(currency != null){
            currencyQFilter = new QFilter("currency","=",currency.getPkValue());
        }
        Long group = null;
        // 判断是否从工作台手工添加操作带过来的选择明细数据
        if(getOperationVariable().containsKey("returnDataByOpHand")){
            ruleWay = ReceredWayEnum.HAND.getValue();
            // The operation variable holds a JSON object, and e_remark, sonacct and group are the
            // keys read from it.
            String returnDataByOpHand = (String)getOperationVariable().get("returnDataByOpHand");
            HashMap<String,Object> map = (HashMap)SerializationUtils.fromJsonString(returnDataByOpHand, Map.class);
            if(map.containsKey("e_remark") && EmptyUtil.isNoEmpty(map.get("e_remark"))){
                detail.set("remark",map.get("e_remark"));
            }
            if(map.containsKey("sonacct")) {
                // A zero or missing sonacct keeps the first entry's own sub-account id. For
                // example, sonacct 0 with entry account 123 gives 123.
                Long id = (Long)map.get("sonacct");
                if(id != null && 0L != id){
                    sonAccId = id;
                }
            }
            // 本方账号
            DynamicObject sonAcct = BusinessDataServiceHelper.loadSingle(sonAccId,"bd_accountbanks");
            detail.set("subacct",sonAcct);
            //分录上子账号的所属公司
            if (sonAcct != null){
                detail.set("subacct_company", sonAcct.getDynamicObject("company"));
            }
            // An explicit group id in the JSON is loaded by id; without one, the group is looked
            // up by sub-account and currency, and in both cases the result is written to the
            // header.
            if(map.containsKey("group")){
                group = (Long)map.get("group");
                // 账组 生成明细数据选择的账组id
                DynamicObject acctGroup = BusinessDataServiceHelper.loadSingle("fca_acctgroup","id, entrys.bankacct, entrys.e_useorg,linksuborgbillscope",
                        new QFilter[]{ new QFilter("id","=",group)});
                data.set("acctgrpid",acctGroup);
            }
            // 选择生成交易回单的时候，工作台明细数据还没有账组字段，如果是根据账号过滤的账组则需要根据账号回填账组字段
            if(group == null){
                // 账组
                DynamicObject acctGroup = BusinessDataServiceHelper.loadSingle("fca_acctgroup","id, entrys.bankacct, entrys.e_useorg,linksuborgbillscope",
                        new QFilter[]{ new QFilter("entrys.bankacct","=",sonAccId),currencyQFilter});
                data.set("acctgrpid",acctGroup);
            }

        }else {
            // 如果是规则，主表,明细信息,默认的子账户以及币种已经有了数据,只需要根据子账户查询账组信息填入表头
            // 被动生成
            DynamicObject sonAcct = BusinessDataServiceHelper.loadSingle(sonAccId,"bd_accountbanks");
            detail.set("subacct",sonAcct);
            //分录上子账号的所属公司
            if (sonAcct != null){
                detail.set("subacct_company", sonAcct.getDynamicObject("company"));
            }
            DynamicObject acctGroup = BusinessDataServiceHelper.loadSingle("fca_acctgroup","id, entrys.bankacct, entrys.e_useorg,linksuborgbillscope",
                    new QFilter[]{ new QFilter("entrys.bankacct","=",sonAccId),currencyQFilter});
            // 账组
            if(acctGroup != null){
                data.set("acctgrpid",acctGroup);
            }
            ruleWay = ReceredWayEnum.RULE.getValue();
            ruleName = detail.getString("e_rule_name");
        }

        // 本方银行账户回显子账户比对使用组织，根据账组和账号匹配使用组织
        DynamicObject accountGroup = data.getDynamicObject("acctgrpid");
        DynamicObject account = detail.getDynamicObject("subacct");
        // The use org is set only when exactly one distinct use org is tied to this account in the
        // group. For example, two group rows for the account with orgs A and B clear it to null.
        // With no group or no account, the entry's use org is left as it is.
        if (accountGroup != null && account != null) {
            List<DynamicObject> useOrgList = accountGroup.getDynamicObjectCollection("entrys").stream()
                    .filter(a -> a.get("e_useorg") != null &&
                            Objects.equals(account.getPkValue(), a.getDynamicObject("bankacct").getPkValue()))
                    .map(a -> a.getDynamicObject("e_useorg")).distinct().collect(Collectors.toList());
            if (useOrgList.size() == 1) {
                detail.set("e_useorg", useOrgList.get(0));
            } else {
                detail.set("e_useorg", null);
            }
        }
        // ruleWay  手工或规则
        // ruleName 如果是规则的  规则的名称  手工的时候为空
        // 记录关联关系，用于回写明细
        writeRecInfo(ruleWay, ruleName, data, detail,type,recInfo);
        // The id is the JSON override, the first entry's own account id, or null if neither
        // exists; process applies it to every entry.
        return sonAccId;
    }

    private void writeRecInfo(String ruleWay, String ruleName, DynamicObject bill, DynamicObject detail,
                                          String type, HashMap<Long,HashMap<String,Object>> recInfo) {
        // A new entry has id 0, so an id is generated from t_fca_transdownbill_entry here, and the
        // recorded entry id then matches the entry that is saved.
        if(0L == detail.getLong("id")){
            detail.set("id",DB.genLongId("t_fca_transdownbill_entry"));
        }
        // amttype is always recorded as an empty string. The map is keyed by sourcebillid, so a
        // later bill with the same source id replaces the earlier bill's link.
        HashMap<String,Object> map = new HashMap<>(8);
        map.put("recedbilltype",bill.getDataEntityType().getName());
        map.put("recedbillnumber",bill.getString("billno"));
        map.put("recedbillid",bill.getLong("id"));
        map.put("recedbillentryid",detail.getLong("id"));
        map.put("amttype","");
        map.put("ruleWay",ruleWay);
        map.put("ruleName",ruleName);
        map.put("way",type);
        // 按来源单据id记录
        recInfo.put(bill.getLong("sourcebillid"),map);
    }

}
