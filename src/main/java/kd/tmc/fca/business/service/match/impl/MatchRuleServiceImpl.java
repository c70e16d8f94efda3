/*
 * Matches entries to account groups. It takes the match data from the transfer and loads, in one
 * query, the enabled groups that have an entry bank account among the data's sub accounts. For
 * each datum it picks the first loaded group that holds that sub account and agrees on currency.
 * It returns one bean per datum, in input order.
 */
package kd.tmc.fca.business.service.match.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fca.business.service.match.bean.MatchResultBean;
import kd.tmc.fca.business.service.match.transfer.DetailMatchDataTransfer;

/**
 * 账户组匹配：为每条匹配数据找到包含其子账户的已启用账户组（账户组设置了币种时须与单据币种一致），
 * 结果数据为 {"e_acctgroup": 账户组}，未匹配到时为空。
 */
public class MatchRuleServiceImpl {

    private final DetailMatchDataTransfer transfer;

    public MatchRuleServiceImpl(DetailMatchDataTransfer transfer) {
        this.transfer = transfer;
    }

    public List<MatchResultBean> match() {
        List<Map<String, Object>> matchData = transfer.transfer();
        List<MatchResultBean> results = new ArrayList<>(matchData.size());
        // Empty input returns before the query, so no in filter is built over an empty set.
        if (matchData.isEmpty()) {
            return results;
        }
        // The set drops duplicate sub accounts before they go into the filter.
        Set<Object> subAcctIds = matchData.stream().map(d -> d.get("subacct")).collect(Collectors.toSet());
        DynamicObject[] acctGroups = TmcDataServiceHelper.load("fca_acctgroup", "id,enable,company,accountbank,currency,entrys.bankacct",
                new QFilter[]{new QFilter("enable", "=", true), new QFilter("entrys.bankacct", "in", subAcctIds)});
        for (Map<String, Object> data : matchData) {
            Map<String, Object> result = new HashMap<>(1);
            // The first match wins, in the order load returns the groups; a sub account found in
            // two groups gets whichever comes first.
            for (DynamicObject acctGroup : acctGroups) {
                if (holds(acctGroup, data.get("subacct"), data.get("currency"))) {
                    result.put("e_acctgroup", acctGroup);
                    break;
                }
            }
            results.add(new MatchResultBean(data.get("id"), data.get("entryId"), result));
        }
        return results;
    }

    /**
     * A group without a currency accepts any bill currency. A group with one must have the same
     * key as the bill currency, so a null bill currency fails. Example: group currency 1 and data
     * currency 2 give false.
     */
    private static boolean holds(DynamicObject acctGroup, Object subAcctId, Object currencyId) {
        DynamicObject groupCurrency = acctGroup.getDynamicObject("currency");
        if (groupCurrency != null && !Objects.equals(groupCurrency.getPkValue(), currencyId)) {
            return false;
        }
        // Empty bankacct entries are skipped. The load already required a matching account, but
        // the currency check above can still reject the group.
        return acctGroup.getDynamicObjectCollection("entrys").stream()
                .anyMatch(e -> e.getDynamicObject("bankacct") != null && Objects.equals(e.getDynamicObject("bankacct").getPkValue(), subAcctId));
    }
}
