package kd.tmc.fca.common.compare;

/**
 * 源单与目标单数据比较服务。
 */
public interface CompareService {

    /** 比较结果，按比较数据的键存放。 */
    BPlusTree<Long, CompareResult> invoke();
}
