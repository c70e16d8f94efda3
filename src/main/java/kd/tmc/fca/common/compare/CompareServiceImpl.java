/*
 * Checks each target comparison entry against the source entries stored under the same key and
 * collects every failed check as a CompareResult under that key. invoke walks the target tree,
 * searches the source tree by key, and passes the first source with the same field key to
 * satisfies. Both input trees are only read.
 */
package kd.tmc.fca.common.compare;

import java.math.BigDecimal;
import java.util.Objects;

import kd.tmc.fca.common.enums.SymbolEnum;

/**
 * 对每条目标数据，取同键同字段的源单数据比较：目标取值与源单取值须满足比较符号；
 * checkSource 的目标数据则要求源单取值满足目标取值。不满足的记为比较结果。
 */
public class CompareServiceImpl implements CompareService {

    private final BPlusTree<Long, CompareData> sourceTree;
    private final BPlusTree<Long, CompareData> targetTree;

    public CompareServiceImpl(BPlusTree<Long, CompareData> sourceTree, BPlusTree<Long, CompareData> targetTree) {
        this.sourceTree = sourceTree;
        this.targetTree = targetTree;
    }

    @Override
    public BPlusTree<Long, CompareResult> invoke() {
        BPlusTree<Long, CompareResult> resultTree = new BPlusTree<>();
        targetTree.forEach((key, target) -> {
            // Because of the break below, only the first source with the same field key is
            // compared. A target with no such source produces no result.
            for (CompareData source : sourceTree.search(key)) {
                if (!target.getFieldKey().equals(source.getFieldKey())) {
                    continue;
                }
                // With checkSource the operands swap, so source <= target is tested instead of
                // target <= source. For example, with target 80, source 100 and LESS_EQUALS, the
                // plain check passes (80 <= 100), while the checkSource check fails (100 <= 80)
                // and is recorded.
                boolean satisfied = target.isCheckSource()
                        ? satisfies(source.getValue(), target.getSymbol(), target.getValue())
                        : satisfies(target.getValue(), target.getSymbol(), source.getValue());
                if (!satisfied) {
                    Object display = target.isCheckSource() ? target.getDisplayValue() : source.getDisplayValue();
                    resultTree.insert(key, new CompareResult(target.getId(), target.getFieldKey(), target.getSymbol(),
                            String.valueOf(display), target.isCheckSource()));
                }
                break;
            }
        });
        return resultTree;
    }

    private static boolean satisfies(Object left, SymbolEnum symbol, Object right) {
        if (left instanceof Number && right instanceof Number) {
            // Numbers are compared as BigDecimal values built from their text, so 1 and 1.00 count
            // as equal. Non-numbers, or a number paired with a non-number, fall back to
            // Objects.equals whatever the symbol.
            int compare = new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
            return symbol == SymbolEnum.LESS_EQUALS ? compare <= 0 : compare == 0;
        }
        return Objects.equals(left, right);
    }
}
