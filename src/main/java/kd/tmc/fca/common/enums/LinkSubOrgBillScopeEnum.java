/*
 * Scope codes whose values TransBillHelper.checkLinkGenerateCasBillScope searches for, wrapped in
 * commas, inside a bill's linkcasbillscope text.
 */
package kd.tmc.fca.common.enums;

/**
 * 关联资金账户单据范围：子账户、子内部账户。
 */
public enum LinkSubOrgBillScopeEnum {
    SUB_ACCOUNT("SUB_ACCOUNT"), SUB_INNER_ACCOUNT("SUB_INNER_ACCOUNT");

    private final String value;

    LinkSubOrgBillScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
