/*
 * Fills each transfer application bill with totals, inner accounts and, where needed, account
 * groups before it is saved. process first gathers every entry's subacct across the whole batch
 * and loads the matching inner accounts in one call into orgInnerAccountMap. It then sums transamt
 * into transamount and applyamt into amount, and fills inner accounts for each bill. matchDownRule
 * runs last: it matches allocation rules for sourced bills whose entries lack an account group.
 * When a group is assigned, it can change parentorg, so it fills the inner accounts again.
 */
package kd.tmc.fca.business.opservice.applytransbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.business.service.match.bean.MatchResultBean;
import kd.tmc.fca.business.service.match.impl.MatchRuleServiceImpl;
import kd.tmc.fca.business.service.match.transfer.DetailMatchDataTransfer;
import kd.tmc.fca.common.helper.TransBillHelper;

/** 
 * @Description 转账申请单保存服务
 */
public class ApplyTransBillSaveService extends AbstractTmcBizOppService {

	private static final Log logger = LogFactory.getLog(ApplyTransBillSaveService.class);

	/**
	 * Inner accounts keyed by the buildKey string of parent org, company and currency, then by
	 * subacct key. process fills it before fullInnerAccount reads it. It stays null when no entry
	 * in the batch has a subacct.
	 */
	private Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = null;
	
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {

		// Only entries with a subacct can resolve an inner account, so only their keys go into the
		// single batched lookup.
		List<DynamicObject> list = Arrays.stream(dataEntities).map(d -> d.getDynamicObjectCollection("entrys"))
				.flatMap(e -> e.stream().filter(d -> d.getDynamicObject("subacct") != null)).collect(Collectors.toList());
		//调用功能一次性获取所有主体的内部账户
		if (!list.isEmpty()) {
			Set<Object> bankAccountIds = list.stream()
					.map(r -> r.getDynamicObject("subacct").getPkValue())
					.collect(Collectors.toSet());
			this.orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
		}
		
		for (DynamicObject applyTransBill : dataEntities) {
			DynamicObjectCollection entityList = applyTransBill.getDynamicObjectCollection("entrys");
			//转账总金额
			BigDecimal transSumAmt = entityList.stream().filter(Objects::nonNull).map(o -> o.getBigDecimal("transamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
			applyTransBill.set("transamount",transSumAmt);
			//申请金额总金额
			BigDecimal transApplySumAmt = entityList.stream().filter(Objects::nonNull).map(o -> o.getBigDecimal("applyamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
			applyTransBill.set("amount",transApplySumAmt);
			
			// Runs per bill after the header totals. Its result depends on the bill's current
			// parentorg, company and currency.
			fullInnerAccount(applyTransBill);
		}
		
		// Called after inner accounts are filled, because assigning a group may replace parentorg
		// and force a second fill for the affected bills.
		matchDownRule(dataEntities);
		
	}

	/** 匹配下拨方案 **/
	public void matchDownRule(DynamicObject[] dataEntities) {
		//向上下拨不走流程
		if ("fca_applytransupbill".equals(dataEntities[0].getDataEntityType().getName())) {
			return;
		}
		
		// 有源单且存在未设置账户组分录的单据
		List<DynamicObject> matchBills = Arrays.stream(dataEntities).filter(
				d -> EmptyUtil.isNoEmpty(d.get("sourcebillid")) && d.getDynamicObjectCollection("entrys").stream().anyMatch(e -> e.get("acctgrp") == null))
				.collect(Collectors.toList());
		logger.info("match size {}", matchBills.size());
		if (!matchBills.isEmpty()) {
			List<MatchResultBean> matchResultBeanList = new MatchRuleServiceImpl(new DetailMatchDataTransfer(matchBills)).match();
			
			if (matchResultBeanList != null) {
				// Match results are keyed as "billId_entryId", for example "100_7", and results
				// with empty data are dropped. When two results share a key, the first one is
				// kept.
				Map<Object, Object> matchMap = matchResultBeanList.stream().filter(m -> !m.getData().isEmpty())
						.collect(Collectors.toMap(m -> m.getId().toString().concat("_").concat(m.getEntryId().toString()), m -> m.getData().get("e_acctgroup"), (e1, e2) -> e1));
				Set<Object> ids = new HashSet<>(16);
				for (Object object: matchMap.values()) {
					DynamicObject acctGroup = (DynamicObject) object;
					ids.add(acctGroup.getPkValue());
				}
				logger.info("ids :{}", ids);
                Map<Long, List<Long>> acctGroupMap = new HashMap<>(16);
                //分组里面的银行账户
				if (!ids.isEmpty()) {
					QFilter qFilter = new QFilter("id", "in", ids).and(new QFilter("enable", "=", '1'));
					DynamicObjectCollection acctGroups = QueryServiceHelper.query("fca_acctgroup", "id, entrys.bankacct", qFilter.toArray());
					// The query returns one row per group entry, and the merge joins them per
					// group. For example, rows (10,1) and (10,2) give 10 -> [1, 2]. Disabled
					// groups are absent, so their entries get no group.
					acctGroupMap = acctGroups.stream()
							.collect(Collectors.toMap(d -> d.getLong("id"),
									each -> Collections.singletonList(each.getLong("entrys.bankacct")), (value1, value2) -> {
										List<Long> union = new ArrayList<>(value1);
										union.addAll(value2);
										return union;
									}));
				}
				logger.info("acctGroupMap {}", acctGroupMap);
				for (DynamicObject applyTransBill : matchBills) {
					DynamicObjectCollection entries = applyTransBill.getDynamicObjectCollection("entrys");
					for (DynamicObject entry : entries) {
						String key = applyTransBill.getPkValue().toString().concat("_").concat(entry.getPkValue().toString());
						DynamicObject acctGroup = (DynamicObject) matchMap.get(key);
						DynamicObject subAcct = entry.getDynamicObject("subacct");
						// An entry takes the matched group only if it has no group yet and its
						// subacct is one of that group's bank accounts.
						if (acctGroup != null && entry.get("acctgrp") == null && subAcct != null) {
							List<Long> bankAcctIds = acctGroupMap.get(acctGroup.getLong("id"));
							if (bankAcctIds != null && bankAcctIds.contains(subAcct.getLong("id"))) {
								entry.set("acctgrp", acctGroup);
								if (acctGroup.getDynamicObject("accountbank") != null) {
									entry.set("pbankacct", acctGroup.getDynamicObject("accountbank"));
								}
								if (acctGroup.getDynamicObject("company") != null) {
									// parentorg is overwritten by each qualifying entry's group
									// company, so the last such entry in the bill wins.
									applyTransBill.set("parentorg", acctGroup.getDynamicObject("company"));
								}
							}
						}
					}

					//内部账户编辑为空补全下
					fullInnerAccount(applyTransBill);
				}
			}
		}

	}

	/**
	 * 补全单据内部账户
	 * @param applyTransBill
	 */
	private void fullInnerAccount(DynamicObject applyTransBill) {
		DynamicObject currency = applyTransBill.getDynamicObject("currency");
		DynamicObjectCollection entityList = applyTransBill.getDynamicObjectCollection("entrys");
		DynamicObject parentOrg= applyTransBill.getDynamicObject("parentorg");
		DynamicObject company= applyTransBill.getDynamicObject("company");
		// Without all three header values no key can be built, and entries keep their existing
		// inner accounts.
		if (currency == null || parentOrg == null || company==null ) {
			return;
		}
		//按上级组织、公司、币种构建内部账户的键
		String key = TransBillHelper.buildKey(parentOrg.getPkValue().toString(),company.getPkValue().toString(), currency.getPkValue().toString());
		
		// If no inner accounts exist for this key, entries are left untouched rather than cleared.
		if (orgInnerAccountMap != null && orgInnerAccountMap.containsKey(key)) {
			for (DynamicObject detail : entityList) {
				if (detail.getDynamicObject("subacct") != null) {
					DynamicObject innerAccount = orgInnerAccountMap.get(key).get(detail.getDynamicObject("subacct").getPkValue());
					if (innerAccount != null) {
						DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
						List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());
						// The inner account must support the bill currency. For example, with bill
						// currency 1 and account currencies [2, 3], inneracct is set to null.
						if (!currencyIdList.contains(currency.getPkValue())) {
							innerAccount = null;
						}
					}
					detail.set("inneracct",innerAccount);
					
				}
			}
		}
	}
}
