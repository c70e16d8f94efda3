/*
 * Holds the bills and a map from entry primary key, as a string, to DetailStatus, and tells
 * registered observers such as BillPayObserver to apply them; observers read both through the
 * getters.
 */
package kd.tmc.fca.business.opservice.transbill.observer;

import java.util.List;
import java.util.Map;
import java.util.Observable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fca.common.property.DetailStatus;

/**
 * 划拨单同步信息：单据及按明细主键记录的明细状态，syncInfo 通知观察者更新。
 */
public class BillSyncInfoObservable extends Observable {

    private final List<DynamicObject> bills;
    private final Map<String, DetailStatus> detailStatusMap;

    public BillSyncInfoObservable(List<DynamicObject> bills, Map<String, DetailStatus> detailStatusMap) {
        this.bills = bills;
        this.detailStatusMap = detailStatusMap;
    }

    /** 通知观察者按明细状态更新单据。 */
    public void syncInfo() {
        // notifyObservers does nothing unless the changed flag is set first. No argument is
        // passed, so observers read the data from this object.
        setChanged();
        notifyObservers();
    }

    public List<DynamicObject> getBills() {
        return bills;
    }

    public Map<String, DetailStatus> getDetailStatusMap() {
        return detailStatusMap;
    }
}
