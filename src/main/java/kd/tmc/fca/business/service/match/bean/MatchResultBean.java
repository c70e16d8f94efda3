/*
 * Holder for one result from MatchRuleServiceImpl: the bill and entry keys taken from the match
 * data, plus a result map that holds e_acctgroup or is empty when no group matched.
 */
package kd.tmc.fca.business.service.match.bean;

import java.util.Map;

/**
 * 一条明细的匹配结果：单据主键、分录主键及匹配到的数据（如 e_acctgroup 账户组）。
 */
public class MatchResultBean {

    private final Object id;
    private final Object entryId;
    private final Map<String, Object> data;

    public MatchResultBean(Object id, Object entryId, Map<String, Object> data) {
        this.id = id;
        this.entryId = entryId;
        this.data = data;
    }

    public Object getId() {
        return id;
    }

    public Object getEntryId() {
        return entryId;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
