/*
 * Checks bank-account transfer bills before a payment operation and records problems as error
 * messages on each bill rather than throwing. validate first builds lookups for the whole batch.
 * These are a B+ tree of source-bill values, a tree of the values expected from the bills being
 * paid, the comparison result of the two, bank-receipt results when submitting to the
 * bank-enterprise channel, and a per-organization match parameter. It then walks each bill through
 * a fixed chain: account group, account status, bank-info completeness, stored status, entry
 * rules, pay channel, comparison results and match requirements. The constructor flags isCommitbei
 * and transType decide which of these checks run.
 */
package kd.tmc.fca.business.validate.transbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.compare.BPlusTree;
import kd.tmc.fca.common.compare.CompareData;
import kd.tmc.fca.common.compare.CompareResult;
import kd.tmc.fca.common.compare.CompareService;
import kd.tmc.fca.common.compare.CompareServiceImpl;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.enums.FcaTransTypeEnum;
import kd.tmc.fca.common.enums.SymbolEnum;
import kd.tmc.fca.common.helper.CountryHelper;
import kd.tmc.fca.common.helper.SystemParameterHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 银行账户划拨单-付款 校验器
 */

public class TransBillPayValidator extends AbsTransBillValidator {

	private static final Log LOGGER = LogFactory.getLog(TransBillPayValidator.class);

	/**
	 * 是否为提交银企操作
	 */
	private boolean isCommitbei = false;
	/**
	 * Stays null when one of the first two constructors is used, so every TRANSDOWN and TRANSUP
	 * comparison below is false. checkMonBankAccount and the bank-field checks in verifyFinOrg
	 * are then skipped.
	 */
	private FcaTransTypeEnum transType;

	public TransBillPayValidator() {
	}

	/**
	 * The Boolean argument is unboxed into the primitive field, so passing null throws a
	 * NullPointerException.
	 */
	public TransBillPayValidator(Boolean isCommitbei) {
		this.isCommitbei = isCommitbei;
	}

	public TransBillPayValidator(Boolean isCommitbei, FcaTransTypeEnum fcaTransType) {
		this.isCommitbei = isCommitbei;
		this.transType = fcaTransType;
	}


	@Override
	public List<String> getSelector() {
		// The added fields feed the checks below: entry country, province and city for
		// verifyFinOrg, header country, province and city for checkMonBankAccount, and matchflag
		// for the smart-match check in validate.
		List<String> selector = super.getSelector();
		selector.addAll(TransBillPushHelper.buildSelectors());
		selector.add("entrys.entrycountry");
		selector.add("entrys.entryprovince");
		selector.add("entrys.entrycity");
		selector.add("country");
		selector.add("province");
		selector.add("city");
		selector.add("matchflag");
		return selector;
	}

	/**
	 * 校验下划付款 合作金融机构账户信息是否完善
	 * @param transBill
	 */
	private Pair<Boolean,String> verifyFinOrg(DynamicObject transBill){
		// This default (true, "") is returned unchanged when the operation is not a bank
		// submission or the bill has no entries.
		Pair<Boolean, String> pair = Pair.of(true, "");
		//网银提交校验是否完善合作金融机构账户信息
		if (!isCommitbei) {
			return pair;
		}
		DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
		if (!EmptyUtil.isEmpty(entries)) {
			//合作金融机构的银行账户account
			List<Object> ids = entries.stream().map(v -> v.getDynamicObject("subacct").getPkValue()).distinct().collect(Collectors.toList());
			// The result is keyed by primary key and holds only number and bank, which are all the
			// later code reads from each account.
			Map<Object, DynamicObject> acctsCache = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "number,bank", new QFilter[] {new QFilter("id", "in", ids)});
			DynamicObject[] accts = acctsCache.values().toArray(new DynamicObject[0]);
			//返回提示信息
			StringBuilder sb = new StringBuilder();
			// Keyed by account number, so several entries on the same account produce one message,
			// and a later entry's list replaces an earlier one.
			Map<String,String> errorMap = new HashMap<>(accts.length);
			Map<String,String> errMap = new HashMap<>(accts.length);
			// Only down-transfers check regions, and only for entries paid through the BEI
			// channel.
			if(FcaTransTypeEnum.TRANSDOWN == this.transType){
				for(DynamicObject entry : entries){
					String payChanel = entry.getString("paychanel");
					DynamicObject subAcct = entry.getDynamicObject("subacct");
					if(FcaTransPayChanEnum.BEI.getValue().equals(payChanel)){
						//合作金融机构的网银付款明细，校验账户本身的国家地区信息
						DynamicObject entryCountry = entry.getDynamicObject("entrycountry");
						String entryProvinceTxt = entry.getString("entryprovince");
						String entryCityTxt = entry.getString("entrycity");

						List<String> errMessageList = new ArrayList<>(3);
						if(entryCountry == null){
							//合作金融机构的网银付款明细，校验账户本身的国家地区信息必填项
							errMessageList.add(ResManager.loadKDString("国家地区信息","TransBillPayValidator_6", "tmc-fca-business"));
						}
						// Province and city are required only for mainland China; a foreign
						// country with both left empty passes this block.
						boolean isChinaMainland = CountryHelper.isChina(entryCountry);
						if (isChinaMainland) {
							if(EmptyUtil.isEmpty(entryProvinceTxt)){
								//合作金融机构的网银付款明细，校验账户本身的地区省份信息必填项
								errMessageList.add(ResManager.loadKDString("省份信息","TransBillPayValidator_7", "tmc-fca-business"));
							}
							if(EmptyUtil.isEmpty(entryCityTxt)){
								//合作金融机构的网银付款明细，校验账户本身的城市信息必填项
								errMessageList.add(ResManager.loadKDString("城市信息","TransBillPayValidator_8", "tmc-fca-business"));
							}
						}
						if (!errMessageList.isEmpty()){
							// Missing labels are joined with "、"; for example, an empty province
							// and city give "省份信息、城市信息".
							errorMap.put(subAcct.getString("number"), String.join("、", errMessageList));
						}
					}
				}
				for(Map.Entry<String, String> entry : errorMap.entrySet()){
					//银行账户%1$s的开户行缺少%2$s，请先完善“合作金融机构”基础资料。
					sb.append(String.format(ResManager.loadKDString("银行账户【%1$s】的开户行缺少【%2$s】，请先完善“合作金融机构”基础资料。",
							"TransBillPayValidator_4", "tmc-fca-business"), entry.getKey(), entry.getValue()));
				}
			}
			// Second pass over the loaded accounts checks each one's partner institution; for any
			// type other than down-transfer errMsgs stays empty and nothing is added.
			for(DynamicObject acct : accts){
				DynamicObject finOrg = acct.getDynamicObject("bank");
				List<String> errMsgs = new ArrayList<String>();
				if(FcaTransTypeEnum.TRANSDOWN == this.transType){
					//校验必填项：联行号、行名行号
					checkSubBankAccount(finOrg, errMsgs);
				}
				if (!errMsgs.isEmpty()) {
					errMap.put(acct.getString("number"), String.join("、", errMsgs));
				}
			}
			for(Map.Entry<String, String> entry : errMap.entrySet()){
				//银行账户%1$s的开户行缺少%2$s，请先完善“合作金融机构”基础资料。
				sb.append(String.format(ResManager.loadKDString("银行账户【%1$s】的开户行缺少【%2$s】，请先完善“合作金融机构”基础资料。",
						"TransBillPayValidator_4", "tmc-fca-business"), entry.getKey(), entry.getValue()));
			}
			// A message from either pass makes the result false with all texts concatenated;
			// validate reports it and skips the remaining checks for that bill.
			if(sb.length() > 0){
				pair = Pair.of(false, sb.toString());
			}
		}
		return pair;
	}

	/**
	 * 网银付款校验银行账户是否完善
	 * @param finOrg
	 * @param errMsgs
	 */
	private void checkSubBankAccount(DynamicObject finOrg, List<String> errMsgs) {
		//联行号
		if (StringUtils.isEmpty(finOrg.getString("union_number"))) {
			// Appends labels to the caller's list instead of returning them; finOrg must be
			// non-null because it is read without a check.
			errMsgs.add(ResManager.loadKDString("联行号", "TransBillPayValidator_5", "tmc-fca-business"));
		}
		//行名行号
		if(finOrg.get("bebank") == null){
			errMsgs.add(ResManager.loadKDString("行名行号","TransBillPayValidator_9", "tmc-fca-business"));
		}
	}


	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		LOGGER.info("付款校验开始");
		// 自动划拨时跳过校验
		if ("true".equals(getOption().getVariableValue("byAutoTrans", "false"))) {
			return;
		}

		// The entity type comes from the first element, so the batch must be non-empty and of one
		// bill type.
		IDataEntityType billEntityType = dataEntity[0].getDataEntity().getDataEntityType();
		String entityName = billEntityType.getName();

		//单据分录规则校验
		Map<ExtendedDataEntity, Pair<Boolean, String>> validateEntryRule = validateEntryRule(dataEntity);

		// 查询源单分录数据，构建源单B+树
		List<Long> eSourceBillEntryIdList = Arrays.stream(dataEntity) // 获取单据分录数据
				.filter(d -> FcaTransSourceTypeEnum.GENERATE.getValue().equals(d.getDataEntity().getString("sourcetype"))
						|| FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(d.getDataEntity().getString("sourcetype")))
				.map(d -> d.getDataEntity().getDynamicObjectCollection("entrys"))
				.flatMap(e -> e.stream()
						.filter(d -> EmptyUtil.isNoEmpty(d.getLong("e_sourcebillentryid")))
				        .map(d -> d.getLong("e_sourcebillentryid"))).collect(Collectors.toList()); // 获取分录上源单分录ID集合

		// Source ids come only from GENERATE or ROUNDINGAMOUNT bills, and empty or zero entry ids
		// are dropped; an empty list yields an empty tree without a query.
		BPlusTree<Long, CompareData> sourceTree = buildSourceTree(entityName, eSourceBillEntryIdList);
		// 构建目标单比较数据
		BPlusTree<Long, CompareData> targetTree = buildTargetTree(dataEntity);

		// Both trees use the same keys, source bill id for header values and source entry id for
		// amounts, so results can be searched by those keys below.
		CompareService compareService = new CompareServiceImpl(sourceTree, targetTree);
		BPlusTree<Long, CompareResult> resultTree = compareService.invoke();

		//网银提交校验银行回单
		Map<Long, List<String>> validResultMap;
		// Receipt status is checked only for bank submission; otherwise an empty map makes later
		// lookups return null.
		if (isCommitbei) {
            validResultMap = super.validBankBillStatus(dataEntity);
		} else {
            validResultMap =  new HashMap<>(0);
        }

		// 查询匹配参数
		Map<Long, Boolean> orgMatchParam = getOrgMatchParam(dataEntity);

		for (ExtendedDataEntity extendedDataEntity : dataEntity) {
			DynamicObject transBill = extendedDataEntity.getDataEntity();
			String sourceType = transBill.getString("sourcetype");
			DynamicObject accountGroup = transBill.getDynamicObject("acctgrpid");
            // 已经禁用的母子组校验
            if (!accountGroup.getBoolean("enable")) {
                // A disabled account group ends the checks for this bill, and no other message is
                // added for it.
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("母子组已经禁用。", "TransBillPayValidator_16", "tmc-fca-business"));
                continue;
            }
			DynamicObject accountBank = transBill.getDynamicObject("accountbank");
			// Only the parent account is checked here; if it is closed, or frozen on a
			// down-transfer bill, the bill gets no further checks.
			boolean isCheck = validateAccountStatus(extendedDataEntity, accountBank, null);
			if(!isCheck){
				continue;
			}
			if(FcaTransTypeEnum.TRANSUP == this.transType){
				//校验母账户必填信息
				checkMonBankAccount(extendedDataEntity, transBill);
			}
			//校验银行账户联行号、国家地区、城市信息必填
			Pair<Boolean, String> pair = verifyFinOrg(transBill);
			if(!pair.getLeft()) {
				addErrorMessage(extendedDataEntity, pair.getRight());
				continue;
			}
			// 此处取数据库中的最新状态
			QFilter idFilter = new QFilter("id", "=", transBill.getPkValue());
			// The status decisions use the stored row, not the loaded entity, so a status or
			// pay-channel change saved after loading still blocks payment.
			DynamicObject dbTransBill = QueryServiceHelper.queryOne(transBill.getDataEntityType().getName(),
					String.join(",", "billstatus", "ischangepaych"), new QFilter[] { idFilter });
			Object billStatus = dbTransBill.get("billstatus");
			// Not audited and a pay-channel change in progress are reported on their own; only an
			// audited bill with no change pending reaches the detailed checks.
			if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据状态不是已审核，无法付款。", "TransBillPayValidator_2", "tmc-fca-business"));
			} else if (dbTransBill.getBoolean("ischangepaych")) {
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据正在变更支付渠道，无法付款。", "TransBillPayValidator_3", "tmc-fca-business"));
			} else {
				//分录规则校验结果
				if (validateEntryRule != null) {
					// A failed entry rule ends the checks for this bill; a missing pair means no
					// rule result for it.
					Pair<Boolean, String> pairPay = validateEntryRule.get(extendedDataEntity);
					if (pairPay != null && !pairPay.getLeft()) {
						addErrorMessage(extendedDataEntity, pairPay.getRight());
						continue;
					}
				}
				//校验支付渠道
				boolean isValid = this.validPayChanel(extendedDataEntity, super.getOperateKey());
				if(isValid){
					DynamicObject payFlag = extendedDataEntity.getDataEntity().getDynamicObject("payflag");
					// 只校验提交银企操作的付款凭证
					if (isCommitbei) {
						//被动付款不支持提交银企
						if (payFlag != null){
							String payFlagType = payFlag.getString("type");
							// A pay flag of type "1" is the passive payment named in the message,
							// and it can't be sent to the bank.
							if ("1".equals(payFlagType)){
								addErrorMessage(extendedDataEntity, ResManager.loadKDString("被动付款不能提交银企。", "TransBillPayValidator_15", "tmc-fca-business"));
							}
						}
						// Gives 1-based row numbers of entries already matched, such as "2、5", or
						// an empty string when there are none.
						String matchIdxStr = this.getEntryMatchIdxStr(transBill);
						if(EmptyUtil.isNoEmpty(matchIdxStr)){
							addErrorMessage(extendedDataEntity, ResManager.loadKDString("待付款的第%1$s行划拨明细分录已匹配交易明细，不支持提交银企，请确认。若匹配有误，请先前往“资金结算/出纳>智能收付”操作“取消匹配＂。", "TransBillPayValidator_19", "tmc-fca-business", matchIdxStr));
						}
						// 付款凭证校验
						super.addErrorMessage(extendedDataEntity, validResultMap.get(transBill.getLong("id")));
					}
					// 校验源单
					if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType)
							|| FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(sourceType)) {
						// Header results are stored under the source bill id, which several bills
						// in the batch can share, so each result is filtered by this bill's
						// primary key.
						Long sourceBillId = transBill.getLong("sourcebillid");
						for (CompareResult compareResult : resultTree.search(sourceBillId)) {
							if (Objects.equals(transBill.getPkValue(), compareResult.getId())) {
								// Results flagged as source checks take the field label from the
								// application entity given by getSourceEntityName; the others use
								// this bill's own field label.
								if (compareResult.isCheckSource()) {
									String fieldName = EntityMetadataCache.getDataEntityType(getSourceEntityName(entityName)).getProperties().get(compareResult.getFieldKey()).getDisplayName().getLocaleValue();
									String message = String.format(ResManager.loadKDString("源单“%1$s”应“%2$s”“%3$s”。", "CompareValidator_1", "tmc-fca-business"), fieldName, compareResult.getSymbolEnum().getName(), compareResult.getDisplayName()); // 源单“%1”应“%2”“%3”。
									addErrorMessage(extendedDataEntity, message);
								} else {
									String fieldName = billEntityType
											.getProperties().get(compareResult.getFieldKey())
											.getDisplayName().getLocaleValue();
									String message = String.format(ResManager.loadKDString("“%1$s”应“%2$s”“%3$s”。", "CompareValidator_0", "tmc-fca-business"), fieldName, compareResult.getSymbolEnum().getName(), compareResult.getDisplayName());
									addErrorMessage(extendedDataEntity, message);
								}
							}
						}
					}

					DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
					// The index is kept so that messages can name the 1-based row, for example
					// "明细第“1”条…".
					for(int i = 0; i < entries.size(); i++) {
						DynamicObject entry = entries.get(i);
						// 校验源单
						Long sourceBillEntryId = entry.getLong("e_sourcebillentryid");
						//合作金融机构的子账户，付款之前需校验状态
						DynamicObject subAcct = entry.getDynamicObject("subacct");
						// Closed or frozen sub accounts add errors here, but the loop goes on, so
						// other messages for the same entry can still appear.
						validateAccountStatus(extendedDataEntity, null, subAcct);
						// Only GENERATE bills have entry-level targets in buildTargetTree, so
						// ROUNDINGAMOUNT bills are compared at header level only.
						if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType)) {
							for (CompareResult compareResult : resultTree.search(sourceBillEntryId)) {
								if (Objects.equals(entry.getPkValue(), compareResult.getId())) {
									String fieldName = entry.getDataEntityType().getProperties().get(compareResult.getFieldKey()).getDisplayName().getLocaleValue();
									String message = String.format(ResManager.loadKDString("明细第“%1$d”条“%2$s”应“%3$s”“%4$s”。", "CompareValidator_2", "tmc-fca-business"), i+1, fieldName, compareResult.getSymbolEnum().getName(), compareResult.getDisplayName());
									addErrorMessage(extendedDataEntity, message);
								}
							}
						}
						if (isCommitbei) {
							// 付款凭证校验
							super.addErrorMessage(extendedDataEntity, validResultMap.get(entry.getLong("id")));
						}
					}
					// 智能收付校验是否需要匹配之后才能操作
					if (!isCommitbei && !MatchStatusEnum.SMARTMATCH.getValue().equals(transBill.getString("matchflag"))) {
						// Applies to payment confirmation only; a bill already smart-matched
						// passes. The parameter was read in advance per organization, so a missing
						// or false value allows payment.
						DynamicObject org = transBill.getDynamicObject("company");
						Boolean isNeedMatch = orgMatchParam.get(org.getLong("id"));
						if(isNeedMatch != null && isNeedMatch){
							addErrorMessage(extendedDataEntity, ResManager.loadKDString("需匹配交易明细才允许确认付款。", "TransBillPayValidator_18", "tmc-fca-business"));
						}
					}
				}
			}
		}
	}

	/**
	 * 按组织查询是否需要匹配交易明细的参数
	 * @param extendedDataEntities
	 * @return 组织ID与参数值的映射
	 */
	private Map<Long, Boolean> getOrgMatchParam(ExtendedDataEntity[] extendedDataEntities){
		// Each company id is queried once and later bills of the same company reuse the cached
		// value; every bill must have a company.
		Map<Long, Boolean> orgParamMap = new HashMap<>(extendedDataEntities.length);
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject transBill = extendedDataEntity.getDataEntity();
			DynamicObject org = transBill.getDynamicObject("company");
			Long orgId = org.getLong("id");
			Boolean isNeedMatch = orgParamMap.get(orgId);
			if (isNeedMatch == null) {
				isNeedMatch = SystemParameterHelper.isNeedMatch(orgId, getEntityKey());
				orgParamMap.put(orgId, isNeedMatch);
			}
		}
		return orgParamMap;
	}

	/**
	 * 校验上划付款母账户开户行信息
	 * @param extendedDataEntity
	 * @param transBill
	 */
	private void checkMonBankAccount(ExtendedDataEntity extendedDataEntity, DynamicObject transBill) {
		// Adds errors without returning a result, so validate still runs its other checks after
		// this one for up-transfers.
		DynamicObject headCountry = transBill.getDynamicObject("country");
		String provinceTxt = transBill.getString("province");
		String cityTxt = transBill.getString("city");
		boolean isChinaMainland = CountryHelper.isChina(headCountry);

		if (headCountry == null) {
			//母账户开户行国家地区为空，不能提交银企。
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("母账户开户行国家地区为空，不能提交银企。","TransBillPayValidator_12", "tmc-fca-business"));
		}
		if (isChinaMainland) {
			if (EmptyUtil.isEmpty(provinceTxt)) {
				//母账户开户行省份为空，不能提交银企。
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("母账户开户行省份为空，不能提交银企。","TransBillPayValidator_13", "tmc-fca-business"));
			}
			if (EmptyUtil.isEmpty(cityTxt)) {
				//母账户开户行城市为空，不能提交银企。
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("母账户开户行城市为空，不能提交银企。","TransBillPayValidator_14", "tmc-fca-business"));
			}
		}
		// A bill without an account bank skips the bank checks; otherwise the partner institution
		// is loaded from bd_finorginfo by the account's bank key.
		DynamicObject accountBank = transBill.getDynamicObject("accountbank");
		if(!Objects.isNull(accountBank)){
			DynamicObject bank = accountBank.getDynamicObject("bank");
			DynamicObject finOrg = BusinessDataServiceHelper.loadSingle("bd_finorginfo",
					String.join(",","union_number","country","province","city","bebank"),
					new QFilter("id", "=", bank.getPkValue()).toArray());

			//行名行号
			if(finOrg.getDynamicObject("bebank") == null){
				//母账户开户行行名行号为空，不能提交银企
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("母账户开户行行名行号为空，不能提交银企。","TransBillPayValidator_10", "tmc-fca-business"));
			}
			if(StringUtils.isEmpty(finOrg.getString("union_number"))){
				//母账户开户行联行号为空，不能提交银企。
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("母账户开户行联行号为空，不能提交银企。","TransBillPayValidator_11", "tmc-fca-business"));
			}
		}
	}

	/**
	 * 校验银行账户是否销户，是否冻结
	 * @param data
	 * @param pAccount
	 * @param subAccount
	 * @return
	 */
	private boolean validateAccountStatus(ExtendedDataEntity data, DynamicObject pAccount, DynamicObject subAccount) {
		// A closed account always fails. A frozen parent fails only on fca_transdownbill and a
		// frozen sub account only on fca_transupbill, and both messages can be added in one call.
		boolean isCheck = true;
		String entityName = data.getDataEntity().getDataEntityType().getName();
		if(pAccount != null){
			String pAccountStatus = pAccount.getString("acctstatus");
			if(StringUtils.equals(pAccountStatus, BankAcctStatusEnum.CLOSED.getValue())){
				isCheck = false;
				addErrorMessage(data, String.format(ResManager.loadKDString("母账户（%1s）账户状态为已销户，无法操作。",
						"AbsTransBillValidator_23", "tmc-fca-business"),pAccount.getString("bankaccountnumber")));
			}
			// 冻结校验只在下划付款操作校验
			if(StringUtils.equals(pAccountStatus, BankAcctStatusEnum.FREEZE.getValue()) && StringUtils.equals("fca_transdownbill", entityName)){
				isCheck = false;
				addErrorMessage(data, String.format(ResManager.loadKDString("母账户（%1s）账户状态为冻结，无法操作。",
						"AbsTransBillValidator_24", "tmc-fca-business"),pAccount.getString("bankaccountnumber")));
			}
		}
		if(subAccount != null){
			//子账户已销户或冻结时不能操作
			String subAccountStatus = subAccount.getString("acctstatus");
			if(StringUtils.equals(subAccountStatus, BankAcctStatusEnum.CLOSED.getValue())){
				isCheck = false;
				addErrorMessage(data, String.format(ResManager.loadKDString("子账户（%1s）账户状态为已销户，无法操作。",
						"AbsTransBillValidator_25", "tmc-fca-business"),subAccount.getString("bankaccountnumber")));
			}
			// 冻结校验只在上划付款操作校验
			if(StringUtils.equals(subAccountStatus, BankAcctStatusEnum.FREEZE.getValue()) && StringUtils.equals("fca_transupbill", entityName)){
				isCheck = false;
				addErrorMessage(data, String.format(ResManager.loadKDString("子账户（%1s）账户状态为冻结，无法操作。",
						"AbsTransBillValidator_26", "tmc-fca-business"),subAccount.getString("bankaccountnumber")));
			}
		}
		return isCheck;
	}


	/**
	 * Any entity other than fca_transupbill maps to the down-transfer application entity.
	 */
	private String getSourceEntityName(String entityName) {
		if ("fca_transupbill".equals(entityName)) {
			return "fca_applytransupbill";
		} else {
			return "fca_applytransdownbill";
		}
	}

	private BPlusTree<Long, CompareData> buildSourceTree(String entityName, List<Long> eSourceBillEntryIdList) {
		BPlusTree<Long, CompareData> sourceTree = new BPlusTree<>();
		if (!eSourceBillEntryIdList.isEmpty()) {
			// The query selects entry fields, so it returns one row per referenced source entry,
			// and the header status and currency are inserted under the bill id once for each such
			// row.
			DynamicObjectCollection sourceBills = QueryServiceHelper.query(getSourceEntityName(entityName),
					"id, currency, currency.amtprecision, "
							+ "billstatus, currency.name, entrys.id, entrys.transamt",
					new QFilter[] { new QFilter("entrys.id", "in", eSourceBillEntryIdList) });
			// 构建初始B+树
			for (DynamicObject sourceBill : sourceBills) {
				sourceTree.insert(sourceBill.getLong("id"), new CompareData("billstatus", sourceBill.getString("billstatus")));
				sourceTree.insert(sourceBill.getLong("id"), new CompareData("currency", sourceBill.getLong("currency"), sourceBill.getString("currency.name")));
				// The amount is rounded to the currency precision with HALF_UP; for example,
				// 100.005 at precision 2 becomes 100.01.
				BigDecimal sourceAmount = sourceBill.getBigDecimal("entrys.transamt").setScale(sourceBill.getInt("currency.amtprecision"), RoundingMode.HALF_UP);
				sourceTree.insert(sourceBill.getLong("entrys.id"), new CompareData("transamt", sourceBill.getBigDecimal("entrys.transamt"), sourceAmount)); // 由于是金额比较，需要设置精度
			}
		}
		return sourceTree;
	}

	/**
	 * Builds the expected values under the same keys as the source tree. A bill expects the source
	 * to be audited and to have an equal currency, and each entry expects its amount to be less
	 * than or equal to the source entry amount.
	 */
	private BPlusTree<Long, CompareData> buildTargetTree(ExtendedDataEntity[] dataEntity) {
		BPlusTree<Long, CompareData> targetTree = new BPlusTree<>();
		for (ExtendedDataEntity extendedDataEntity : dataEntity) {
			DynamicObject bill = extendedDataEntity.getDataEntity();
			DynamicObject currency = bill.getDynamicObject("currency");
			// A bill without a currency compares a null id against the source currency.
			Object currencyId = (currency == null) ? null : currency.getPkValue();
			String sourceType = bill.getString("sourcetype");
			if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType) || FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(sourceType)) {
				DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
				// A zero or empty source bill id skips the header expectations, yet the bill's
				// entries are still compared by their own source entry ids.
				if(EmptyUtil.isNoEmpty(bill.getLong("sourcebillid"))) {
					targetTree.insert(bill.getLong("sourcebillid"),
							new CompareData(bill.getPkValue(),
									"billstatus",
									BillStatusEnum.AUDIT.getValue(),
									BillStatusEnum.AUDIT.getName(),true));
					targetTree.insert(bill.getLong("sourcebillid"), new CompareData(bill.getPkValue(), "currency", currencyId, SymbolEnum.EQUALS));
				}
				if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType)) {
					for (DynamicObject entry : entries) {
						if (EmptyUtil.isNoEmpty(entry.getLong("e_sourcebillentryid"))) {
							// For example, an entry of 120 against a source entry of 100 breaks
							// the less-or-equal rule, and validate reports it on that row.
							targetTree.insert(entry.getLong("e_sourcebillentryid"), new CompareData(entry.getPkValue(), "transamt", entry.getBigDecimal("transamt"), SymbolEnum.LESS_EQUALS));
						}
					}
				}
			}
		}
		return targetTree;
	}

	/**
	 * An entry is listed when its state is normal or returned, its pay status is failed or
	 * initial, and its match flag is anything other than UNSMARTMATCH. Row numbers count every
	 * entry, so skipped rows still advance the index.
	 */
	private String getEntryMatchIdxStr(DynamicObject transBill) {
		DynamicObjectCollection entrys = transBill.getDynamicObjectCollection("entrys");
		List<Integer> rowIdxs = new ArrayList<>();
		int rowIdx = 1;
		for (DynamicObject entry : entrys) {
			String state = (String)entry.get("state");
			String payStatus = (String)entry.get("paystatus");
			String matchFlag = entry.getString("entrymatchflag");
			if ((FcaTransDetailStatusEnum.isNormal(state) || FcaTransDetailStatusEnum.isBack(state))
					&& (FcaTransPayStatusEnum.isPayFail(payStatus) || FcaTransPayStatusEnum.isInit(payStatus))
					&& !MatchStatusEnum.UNSMARTMATCH.getValue().equals(matchFlag)){
				rowIdxs.add(rowIdx);
			}
			rowIdx++;
		}
		return rowIdxs.stream().map(String::valueOf).collect(Collectors.joining("、"));
	}
}
