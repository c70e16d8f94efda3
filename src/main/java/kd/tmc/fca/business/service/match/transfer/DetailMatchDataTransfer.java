/*
 * Turns bills into match data for MatchRuleServiceImpl. It makes one map per entry that has a sub
 * account and no account group, and copies the bill's currency into each of that bill's maps.
 */
package kd.tmc.fca.business.service.match.transfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 把单据中未设置账户组的分录转成匹配数据：单据主键 id、分录主键 entryId、子账户 subacct、币种 currency。
 */
public class DetailMatchDataTransfer {

    private final List<DynamicObject> bills;

    public DetailMatchDataTransfer(List<DynamicObject> bills) {
        this.bills = bills;
    }

    public List<Map<String, Object>> transfer() {
        List<Map<String, Object>> matchData = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DynamicObject currency = bill.getDynamicObject("currency");
            for (DynamicObject entry : bill.getDynamicObjectCollection("entrys")) {
                DynamicObject subAcct = entry.getDynamicObject("subacct");
                // Entries that already have a group are not matched again; entries with no sub
                // account cannot be matched.
                if (entry.get("acctgrp") != null || subAcct == null) {
                    continue;
                }
                Map<String, Object> data = new HashMap<>(4);
                data.put("id", bill.getPkValue());
                data.put("entryId", entry.getPkValue());
                data.put("subacct", subAcct.getPkValue());
                // A bill without a currency gives null, which matches only groups that have no
                // currency.
                data.put("currency", currency == null ? null : currency.getPkValue());
                matchData.add(data);
            }
        }
        return matchData;
    }
}
