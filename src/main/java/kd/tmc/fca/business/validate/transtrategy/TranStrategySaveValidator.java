/*
 * Checks transfer strategy records before they are saved. The batch first looks up stored rows in
 * two queries: rows that share a number with the batch, and the saved versions of bills that
 * already have ids. Each entity then gets its own StringBuilder of messages. The number check and
 * the up- and down-transfer field checks always run. Only when all of them pass do the checks
 * against stored data run: the locked-field check for edits and the duplicate model/report type
 * check. Each group of messages is reported as one combined error for that entity through
 * addErrorMessage.
 */
package kd.tmc.fca.business.validate.transtrategy;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.fpm.PeriodQueryDTO;
import kd.tmc.fbp.common.model.fpm.PeriodQueryResultDTO;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.FcaDownWayEnum;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaUpWayEnum;
import kd.tmc.fca.common.errorcode.ErrorCodeUtils;
import kd.tmc.fca.common.errorcode.TransErrorCode;
import kd.tmc.fca.common.exception.FcaException;
import kd.tmc.fca.common.util.String2DecUtil;

/**
 * Problems are gathered as message text and attached to the entity, so one save can report every
 * failed rule at once instead of stopping at the first.
 */
public class TranStrategySaveValidator extends AbstractTmcBizOppValidator {

    private static final Log LOGGER = LogFactory.getLog(TranStrategySaveValidator.class);

    /**
     * Both lookups are done once for the whole batch, so the per-entity loop needs no query for
     * numbers or stored strategies.
     */
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        Set<String> allNumbers = new HashSet<>(extendedDataEntities.length);
        Set<Object> allPkIds = new HashSet<>(extendedDataEntities.length);
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            allNumbers.add(dataEntity.getBillNo());
            // New bills have no primary key yet, so only saved bills add an id to look up.
            if (dataEntity.getBillPkId() != null) {
                allPkIds.add(dataEntity.getBillPkId());
            }
        }

        Map<String, Set<Object>> existNumberMap = new HashMap<>(allNumbers.size());
        if (EmptyUtil.isNoEmpty(allNumbers)) {
            // One "in" query returns every stored strategy whose number appears in the batch. The
            // ids are grouped per number because more than one stored row may carry the same
            // number.
            DynamicObjectCollection existColl = QueryServiceHelper.query("fca_transtrategy", "id,number",
                    new QFilter[]{new QFilter("number", "in", allNumbers)});
            for (DynamicObject obj : existColl) {
                existNumberMap.computeIfAbsent(obj.getString("number"), key -> new HashSet<>()).add(obj.get("id"));
            }
        }

        // This holds the stored values of the edited strategies. validateUpdateStrategy compares
        // them with the values being saved.
        Map<Object, DynamicObject> dbStrategyMap = new HashMap<>(allPkIds.size());
        if (EmptyUtil.isNoEmpty(allPkIds)) {
            DynamicObjectCollection dbColl = QueryServiceHelper.query("fca_transtrategy",
                    "id,enable,istransdown,downway,modelid,reporttypeid",
                    new QFilter[]{new QFilter("id", "in", allPkIds)});
            for (DynamicObject obj : dbColl) {
                dbStrategyMap.put(obj.get("id"), obj);
            }
        }

        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject entities = dataEntity.getDataEntity();
            StringBuilder s = new StringBuilder();
            Set<Object> existIds = existNumberMap.get(dataEntity.getBillNo());
            boolean isExists = false;
            // For a saved bill, a number counts as a duplicate only if a stored row with a
            // different id uses it. For example, stored ids {5} and pk 5 is not a duplicate, but
            // {5, 7} and pk 5 is. For an unsaved bill, any stored row with the number is a
            // duplicate.
            if (EmptyUtil.isNoEmpty(existIds)) {
                if (dataEntity.getBillPkId() != null) {
                    isExists = existIds.stream().anyMatch(id -> !id.equals(dataEntity.getBillPkId()));
                } else {
                    isExists = true;
                }
            }

            if (isExists) {
                // 编号重复，请检查！
                FcaException fcaException = new FcaException(new TransErrorCode().EXISTNUMBER());
                s.append(fcaException.getMessage()).append('\n');
            }
            // At least one direction, up-transfer or down-transfer, must be turned on.
            if (!entities.getBoolean("istransup") && !entities.getBoolean("istransdown")) {
                FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITEUPANDDOWN());
                s.append(fcaException.getMessage()).append('\n');
            }
            //上收
            if (entities.getBoolean("istransup")) {
                validateUpStrategy(entities, s);
            }
            //下拨
            if (entities.getBoolean("istransdown")) {
                validateDownStrategy(entities, s);
            }

            // If any basic rule failed, the checks against stored data are skipped. This keeps a
            // broken record from also running the period service call and the extra queries.
            if (s.length() != 0) {
                ErrorCode allException = ErrorCodeUtils.create("ALLEXCEPTION", s.toString());
                this.addErrorMessage(dataEntity, allException.getMessage());
            } else {
                // Only saved bills can have locked fields. The stored row may be missing from the
                // map, and validateUpdateStrategy returns early on null.
                if (EmptyUtil.isNoEmpty(dataEntity.getBillPkId())) {
                    DynamicObject strategy = dbStrategyMap.get(dataEntity.getBillPkId());
                    validateUpdateStrategy(dataEntity, entities, strategy, s);
                }

                // This runs for new and saved bills alike and appends to the same builder.
                // Messages from both checks therefore end up in a single error.
                validateModelAndReportType(dataEntity, entities, s);
                // The builder was empty on entry to this branch, so any text now comes only from
                // the two checks above.
                if (s.length() != 0) {
                    ErrorCode allException = ErrorCodeUtils.create("ALLEXCEPTION", s.toString());
                    this.addErrorMessage(dataEntity, allException.getMessage());
                }
            }
        }
    }

    /**
     * Appends one message per failed rule and never returns early, so several problems on one
     * record are all listed. transupint is read as a string and converted before it is compared.
     * For example, with transupint "100", minupamt 50 and an up way other than ISUPQUOTA, the
     * first rule fails because 50 < 100.
     */
    private void validateUpStrategy(DynamicObject entities, StringBuilder s) {
        //上收间隔大于0 且 上收方式非上收额度 且 最小上收金额 < 上收间隔
        if (BigDecimal.ZERO.compareTo(String2DecUtil.string2Dec(entities.getString("transupint"))) < 0
                && !FcaUpWayEnum.ISUPQUOTA.getValue().equals(entities.getString("upway"))
            && entities.getBigDecimal("minupamt").compareTo(String2DecUtil.string2Dec(entities.getString("transupint"))) < 0) {
            // 最小上收金额不能小于上收间隔，请检查！
            s.append(new FcaException(new TransErrorCode().MUSTUPCOMPARE()).getMessage()).append('\n');
        }
        // A missing up way adds its own message. The rules below then match no up way, so only
        // this message appears for that field.
        if (EmptyUtil.isEmpty(entities.get("upway"))) {
            // 没有填写上收方式，请检查！
            s.append(new FcaException(new TransErrorCode().MUSTWRITEUPWAY()).getMessage()).append('\n');
        }
        // 上收方式为上收额度时，上收额度不能为空，请检查！
        if (BigDecimal.ZERO.compareTo((BigDecimal) entities.get("upquotaamt")) >= 0
                && FcaUpWayEnum.ISUPQUOTA.getValue().equals(entities.get("upway"))) {
            s.append(new FcaException(new TransErrorCode().MUSTWRITEUPQUOTAAMT()).getMessage()).append('\n');
        }
        // 上收方式为按比例，请填写上收比例，请检查！
        if (BigDecimal.ZERO.compareTo((BigDecimal) entities.get("transupscale")) == 0
                && FcaUpWayEnum.ISSCALE.getValue().equals(entities.get("upway"))) {
            s.append(new FcaException(new TransErrorCode().MUSTWRITETRANSUPSCALE()).getMessage()).append('\n');
        }
        // 上收方式为保底额度，请填写保底额度，请检查！
        if (BigDecimal.ZERO.compareTo((BigDecimal) entities.get("safetyamt")) >= 0
                && FcaUpWayEnum.ISSAFETY.getValue().equals(entities.get("upway"))) {
            s.append(new FcaException(new TransErrorCode().MUSTWRITESAFETYAMT()).getMessage()).append('\n');
        }
    }

    /**
     * 下拨策略校验
     * 下拨间隔大于0 且 下拨方式为保底余额时，最小下拨金额不能小于下拨间隔
     * 下拨方式不能为空
     * 下拨方式为下拨额度时，下拨额度必须大于0
     * 下拨方式为保底余额时，保底余额必须大于0
     * 下拨方式为资金计划驱动下拨时，校验计划体系、编报类型及计划科目
     */
    private void validateDownStrategy(DynamicObject entities, StringBuilder s) {
        //下拨间隔大于0 且 下拨方式为保底余额 且 最小下拨金额小于下拨间隔
        if (BigDecimal.ZERO.compareTo(String2DecUtil.string2Dec(entities.getString("transdownint"))) < 0
                && FcaDownWayEnum.ISPOLISH.getValue().equals(entities.getString("downway"))
            && entities.getBigDecimal("mindownamt").compareTo(String2DecUtil.string2Dec(entities.getString("transdownint"))) < 0) {
            // 最小下拨金额不能小于下拨间隔，请检查！
            s.append(new FcaException(new TransErrorCode().MUSTDOWNCOMPARE()).getMessage()).append('\n');
        }

        // Blank means null, empty or whitespace only. Each of these adds the missing-down-way
        // message.
        if (StringUtils.isBlank(entities.get("downway"))) {
            // 没有填写下拨方式，请检查！
            s.append(new FcaException(new TransErrorCode().MUSTWRITEDOWNWAY()).getMessage()).append('\n');
        }
        //下拨方式为 下拨额度时，下拨额度不能为空，请检查！
        if (BigDecimal.ZERO.compareTo((BigDecimal) entities.get("downquotaamt")) >= 0
                && FcaDownWayEnum.ISDOWNQUOTA.getValue().equals(entities.get("downway"))) {
            s.append(new FcaException(new TransErrorCode().MUSTWRITEDOWNQUOTAAMT()).getMessage()).append('\n');
        }

        //下拨方式为 保底余额，请填写保底余额，请检查！
        if (BigDecimal.ZERO.compareTo((BigDecimal) entities.get("solidbal")) >= 0
                && FcaDownWayEnum.ISPOLISH.getValue().equals(entities.get("downway"))) {
            s.append(new FcaException(new TransErrorCode().MUSTWRITESOLIDBALANCE()).getMessage()).append('\n');
        }

        // The ISFPM down way needs a model, a report type and at least one subject. Each missing
        // item adds its own message instead of stopping at the first.
        if (FcaDownWayEnum.ISFPM.getValue().equals(entities.getString("downway"))) {
            if (EmptyUtil.isEmpty(entities.get("modelid"))) {
                s.append(ResManager.loadKDString("下拨方式为资金计划驱动下拨时，计划体系必录。", "TranStrategySaveValidator_0", "tmc-fca-business")).append('\n');
            }

            if (EmptyUtil.isEmpty(entities.get("reporttypeid"))) {
                s.append(ResManager.loadKDString("请选择编报类型。", "TranStrategySaveValidator_1", "tmc-fca-business")).append('\n');
            }
            //下拨方式为资金计划驱动下拨时计划科目必录，且不能包含非叶子节点或流向为余额的记录

            if (EmptyUtil.isEmpty(entities.get("subject"))) {
                s.append(ResManager.loadKDString("下拨方式为资金计划驱动下拨时，计划科目必录。", "TranStrategySaveValidator_2", "tmc-fca-business")).append('\n');
            } else {
                // The subject field is a multi-select collection. The selected ids are read from
                // fbasedataid_id on each row.
                DynamicObjectCollection subjects = entities.getDynamicObjectCollection("subject");
                List<Long> subjectIdList = subjects.stream().map(subjectItem -> subjectItem.getLong("fbasedataid_id")).collect(Collectors.toList());
                QFilter[] filter = new QFilter[]{new QFilter("id", "in", subjectIdList)};
                // A single query loads the leaf flag and flow for all selected subjects. Each rule
                // below adds its message at most once, however many rows break it.
                DynamicObjectCollection subject = QueryServiceHelper.query("fpm_membersubject", "isleaf, flow", filter);
                if (subject.stream().anyMatch(subjectRow -> !subjectRow.getBoolean("isleaf"))) {
                    s.append(ResManager.loadKDString("存在非叶子节点的计划科目，请修改。", "TranStrategySaveValidator_8", "tmc-fca-business")).append('\n');
                }
                // The message text calls a flow value of "A" the balance flow, and such subjects
                // are rejected.
                if (subject.stream().anyMatch(subjectRow -> "A".equals(subjectRow.getString("flow")))) {
                    s.append(ResManager.loadKDString("所选计划科目成员中包含“流向”为“余额”的记录，请重新选择。", "TranStrategySaveValidator_9", "tmc-fca-business")).append('\n');
                }
            }

        }
    }

    /**
     * Stops edits to the model, report type and down way while documents driven by the plan
     * already exist for the current period. The lock only applies when the stored version is a
     * down-transfer strategy with the ISFPM way and both a model and a report type are set.
     */
    private void validateUpdateStrategy(ExtendedDataEntity dataEntity, DynamicObject entities, DynamicObject strategy, StringBuilder s) {
        if (strategy == null) {
            return;
        }

        // The stored values, not the edited ones, decide whether the lock applies. Switching the
        // way away from ISFPM is therefore still checked against the saved ISFPM setting.
        boolean istransdown = strategy.getBoolean("istransdown");
        String downWay = strategy.getString("downway");
        Long modelId = strategy.getLong("modelid");
        Long reportTypeId = strategy.getLong("reporttypeid");
        LOGGER.info("istransdown: {}，downWay：{}，modelId：{}，reportTypeId：{}", istransdown, downWay, modelId, reportTypeId);

        if (istransdown && FcaDownWayEnum.ISFPM.getValue().equals(downWay)
                && EmptyUtil.isNoEmpty(modelId) && EmptyUtil.isNoEmpty(reportTypeId)) {
            // The period is resolved for today's date from the stored model and report type,
            // through the remote fpm service.
            PeriodQueryDTO periodQueryDTO = new PeriodQueryDTO();
            periodQueryDTO.setSystemId(strategy.getLong("modelid"));
            periodQueryDTO.setReportTypeId(strategy.getLong("reporttypeid"));
            periodQueryDTO.setBizDate(new Date());
            LOGGER.info("periodQueryDTO: {}", SerializationUtils.toJsonString(periodQueryDTO));

            PeriodQueryResultDTO result = (PeriodQueryResultDTO) DispatchServiceHelper.invokeBizService("tmc", "fpm",
                    "FpmReportQueryRpcServiceImpl", "queryPeriodInfoByParam", periodQueryDTO);
            // If the service returns no period or an incomplete one, no restriction applies and
            // the method does nothing.
            if (result != null && result.getStartDate() != null && result.getEndDate() != null) {
                LOGGER.info("PeriodQueryResultDTO: {}", SerializationUtils.toJsonString(result));

                // These are log rows for this strategy, with the ISFPM transfer way, whose
                // execution time falls inside the current period, bounds included.
                QFilter[] filter = new QFilter[]{new QFilter("entry.transway", "=", FcaDownWayEnum.ISFPM.getValue()),
                        new QFilter("entry.transtrategy", "=", dataEntity.getBillPkId()),
                        new QFilter("excetime", ">=", result.getStartDate()),
                        new QFilter("excetime", "<=", result.getEndDate())};

                DynamicObjectCollection autoTransLog = QueryServiceHelper.query("fca_autotranslog", "entry.billid", filter);
                // If no automatic down transfer was logged in the period, nothing is locked.
                if (autoTransLog.isEmpty()) {
                    return;
                }

                // Several log rows may point to the same bill, so the ids are collected into a
                // set. A bill counts only if it is not discarded and has an entry whose state is
                // not discarded.
                Set<Long> billIdSet = autoTransLog.stream().map(logRow -> logRow.getLong("entry.billid")).collect(Collectors.toSet());
                QFilter[] billFilter = new QFilter[]{new QFilter("id", "in", billIdSet),
                        new QFilter("billstatus", "<>", BillStatusEnum.DISCARD.getValue()),
                        new QFilter("entrys.state", "<>", FcaTransDetailStatusEnum.DISCARD.getValue())};

                boolean flag = QueryServiceHelper.exists("fca_transdownbill", billFilter);

                // If every logged bill has been discarded, the fields are editable again.
                if (!flag) {
                    return;
                }

                // The period start and end are formatted as yyyy-MM-dd and joined with "~" for the
                // messages below.
                String periodString = DateUtils.formatString(result.getStartDate(), "yyyy-MM-dd").concat("~")
                        .concat(DateUtils.formatString(result.getEndDate(), "yyyy-MM-dd"));

                // Each of the three fields is compared on its own, and every changed one is
                // reported.
                if (!Objects.equals(strategy.getLong("modelid"),
                        entities.getLong("modelid"))) {
                    //当前期间“%1$s”，该划拨策略已存在由资金计划驱动自动下拨的单据，不允许修改“计划体系”。
                    s.append(String.format(ResManager.loadKDString("当前期间“%1$s”，该划拨策略已存在由资金计划驱动自动下拨的单据，不允许修改“计划体系”。", "TranStrategySaveValidator_4", "tmc-fca-business"),
                            periodString)).append('\n');
                }
                if (!Objects.equals(strategy.getLong("reporttypeid"), entities.getLong("reporttypeid"))) {
                    //当前期间“%1$s”，该划拨策略已存在由资金计划驱动自动下拨的单据，不允许修改“编报类型”。
                    s.append(String.format(ResManager.loadKDString("当前期间“%1$s”，该划拨策略已存在由资金计划驱动自动下拨的单据，不允许修改“编报类型”。",
                            "TranStrategySaveValidator_5", "tmc-fca-business"), periodString)).append('\n');
                }
                if (!Objects.equals(strategy.getString("downway"), entities.getString("downway"))) {
                    //当前期间“%1$s”，该划拨策略已存在由资金计划驱动自动下拨的单据，不允许修改“下拨方式”。
                    s.append(String.format(ResManager.loadKDString("当前期间“%1$s”，该划拨策略已存在由资金计划驱动自动下拨的单据，不允许修改“下拨方式”。", "TranStrategySaveValidator_6",
                            "tmc-fca-business"), periodString)).append('\n');
                }
            }
        }
    }

    /**
     * Rejects a model or report type that cannot be found. When both are found and this is a
     * down-transfer ISFPM strategy, it also rejects a second one with the same model, report type
     * and currency. It is skipped only when both fields are empty. If only one is filled, the
     * lookup still runs for the other one.
     */
    private void validateModelAndReportType(ExtendedDataEntity dataEntity, DynamicObject entities, StringBuilder s) {
        if (EmptyUtil.isEmpty(entities.getLong("modelid")) && EmptyUtil.isEmpty(entities.getLong("reporttypeid"))) {
            return;
        }

        DynamicObject model = QueryServiceHelper.queryOne("fpm_bodysysmanage", "name", new QFilter("id", "=", entities.getLong("modelid")).toArray());
        // A missing model and a missing report type are reported separately, so both can appear in
        // the same error.
        if (model == null) {
            s.append(ResManager.loadKDString("计划体系记录不存在。", "TranStrategySaveValidator_10", "tmc-fca-business")).append('\n');
        }
        DynamicObject reportType = QueryServiceHelper.queryOne("fpm_orgreporttype", "name", new QFilter("id", "=", entities.getLong("reporttypeid")).toArray());
        if (reportType == null) {
            s.append(ResManager.loadKDString("编报类型记录不存在。", "TranStrategySaveValidator_11", "tmc-fca-business")).append('\n');
        }

        // The duplicate rule needs both records, because their names go into the message, and
        // applies only to a down-transfer ISFPM strategy.
        if (model != null && reportType != null && entities.getBoolean("istransdown")
                && FcaDownWayEnum.ISFPM.getValue().equals(entities.getString("downway"))) {
            QFilter sameConfigFilter = new QFilter("istransdown", "=", true).and("downway", "=", FcaDownWayEnum.ISFPM.getValue())
                    .and("modelid", "=", entities.getLong("modelid"))
                    .and("reporttypeid", "=", entities.getLong("reporttypeid"))
                    .and("currency", "=", entities.getDynamicObject("currency").getPkValue());
            // When editing, the strategy's own stored row is excluded so that it does not match
            // itself. A new bill has no id, so every match counts.
            if (dataEntity.getBillPkId() != null) {
                sameConfigFilter.and("id", "<>", dataEntity.getBillPkId());
            }
            // Only the first matching strategy is fetched, and its number is shown in the message.
            DynamicObject existStrategy = QueryServiceHelper.queryOne("fca_transtrategy", "number", sameConfigFilter.toArray());

            if (existStrategy != null) {
                s.append(String.format(ResManager.loadKDString("已存在相同配置的划拨策略（编码：%1$s；计划体系：%2$s；编报类型：%3$s），请确认。", "TranStrategySaveValidator_7",
                        "tmc-fca-business"), existStrategy.getString("number"), model.getString("name"), reportType.getString("name"))).append('\n');
            }
        }
    }
}
