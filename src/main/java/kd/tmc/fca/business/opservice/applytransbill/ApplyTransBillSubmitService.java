/*
 * Prepares transfer application bills on submit. Entries whose apply amount is not positive are
 * dropped, and the transfer amount is set equal to the apply amount. Header totals are then
 * recomputed, and each entry with a subacct is given the inner account found for its parent org,
 * company and currency. Inner accounts for all bills are loaded in one batched call before the
 * loop.
 */
package kd.tmc.fca.business.opservice.applytransbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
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
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fca.common.helper.TransBillHelper;

/** 
 * @Description 转账申请单提交服务
 */
public class ApplyTransBillSubmitService extends AbstractTmcBizOppService {

	private static final Log LOGGER = LogFactory.getLog(ApplyTransBillSubmitService.class);

	/**
	 * Adds the amount, currency, org and account fields that process reads or writes, so they are
	 * loaded for this operation.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("applyamt");
		selector.add("transamt");
		selector.add("transamount");
		selector.add("amount");
		selector.add("currency");
		selector.add("parentorg");
		selector.add("subacct");
		selector.add("inneracct");
		return selector;
	}
	
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		LOGGER.info("ApplyTransBillSubmitService begin");

		List<DynamicObject> list = Arrays.stream(dataEntities).map(d -> d.getDynamicObjectCollection("entrys"))
				.flatMap(e -> e.stream().filter(d -> d.getDynamicObject("subacct") != null)).collect(Collectors.toList());
		//调用功能一次性获取所有主体的内部账户
		Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = new HashMap<>(16);
		if (!list.isEmpty()) {
			Set<Object> bankAccountIds = list.stream()
					.map(r -> r.getDynamicObject("subacct").getPkValue())
					.collect(Collectors.toSet());
			orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
		}
		
		for (DynamicObject applyTransBill : dataEntities) {
			DynamicObject currency = applyTransBill.getDynamicObject("currency");
			DynamicObject parentOrg= applyTransBill.getDynamicObject("parentorg");
			DynamicObject company= applyTransBill.getDynamicObject("company");
			DynamicObjectCollection details = applyTransBill.getDynamicObjectCollection("entrys");
			// For example, entries with applyamt 100, 0 and -5 leave only the 100 entry. Its
			// transamt becomes 100, so both totals come out as 100.
			details.removeIf(v -> v.getBigDecimal("applyamt").compareTo(Constants.ZERO) <= 0);
			details.forEach(v -> {
				v.set("transamt", null);
				v.set("transamt", v.get("applyamt"));
			});
			
			//转账总金额
			BigDecimal transSumAmt = details.stream().filter(Objects::nonNull).map(o -> o.getBigDecimal("transamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
			applyTransBill.set("transamount",transSumAmt);
			//申请金额总金额
			BigDecimal transApplySumAmt = details.stream().filter(Objects::nonNull).map(o -> o.getBigDecimal("applyamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
			applyTransBill.set("amount",transApplySumAmt);
			// Totals are set before this check, so bills missing currency, parent org or company
			// still get correct amounts but no inner accounts.
			if (currency == null || parentOrg == null || company==null ) {
				continue;
			}
		   String key = TransBillHelper.buildKey(parentOrg.getPkValue().toString(),company.getPkValue().toString(), currency.getPkValue().toString());
			// Each entry with a subacct gets its inner account, or null when none exists or the
			// account lacks the bill currency. Entries are untouched when the key is absent.
			if (orgInnerAccountMap.containsKey(key)) {
				for (DynamicObject detail : details) {
					if (detail.getDynamicObject("subacct") != null) {
						DynamicObject innerAccount = orgInnerAccountMap.get(key).get(detail.getDynamicObject("subacct").getPkValue());
						if (innerAccount != null) {
							DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
							List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());
							if (!currencyIdList.contains(currency.getPkValue())) {
								innerAccount = null;
							}
						}
						detail.set("inneracct", innerAccount);
					}
				}
			}
		}
		LOGGER.info("ApplyTransBillSubmitService end");
	}

}
