/*
 * Mirrors each saved automatic transfer scheme into an intelligent execution schema record. It
 * collects the batch's keys and numbers and checks which schemes already exist in fca_autotrans.
 * It loads the execution schemas with matching numbers, then builds a new schema for each new
 * scheme or updates the matching one for an existing scheme. buildExecSchema copies header fields
 * and the single operation entry. All schemas are saved together in a separate transaction.
 */
package kd.tmc.fca.business.opservice.autotrans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.FcaTransTypeEnum;

/**
 * 自动执行方案-保存服务类；转换成计划任务
 */
public class AutoTransSaveService extends AbstractTmcBizOppService {

	/**
	 * Loads the scheme fields that buildExecSchema copies, so they are available during the
	 * operation.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("starttime");
		selector.add("endtime");
		selector.add("txtdesc");
		selector.add("status");
		selector.add("creator");
		selector.add("modifier");
		selector.add("enable");
		selector.add("createtime");
		selector.add("modifytime");
		selector.add("masterid");
		selector.add("datafilter");
		selector.add("comment");
		selector.add("sheduleplanid");
		selector.add("executor");
		return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// 主键+编码
		Set<Object> allPkValues = new HashSet<>(dataEntities.length);
		Set<String> allNumbers = new HashSet<>(dataEntities.length);
		for (DynamicObject autoTrans : dataEntities) {
			allPkValues.add(autoTrans.getPkValue());
			allNumbers.add(autoTrans.getString("number"));
		}
		// 已存在的自动执行方案
		Set<Object> existPkValues = new HashSet<>(dataEntities.length);
		if (EmptyUtil.isNoEmpty(allPkValues)) {
			// Existence is decided by the scheme's own key in fca_autotrans, not by whether an
			// execution schema already exists.
			DynamicObjectCollection existColl = QueryServiceHelper.query("fca_autotrans", "id",
					new QFilter[]{new QFilter("id", "in", allPkValues)});
			for (DynamicObject obj : existColl) {
				existPkValues.add(obj.get("id"));
			}
		}
		// 要更新的执行方案
		Map<String, DynamicObject> schemaMap = new HashMap<>(dataEntities.length);
		if (EmptyUtil.isNoEmpty(allNumbers)) {
			DynamicObject[] schemas = TmcDataServiceHelper
					.load("gl_intellexecschema",
							"number,datafilter,status,sheduleplanid,operationentry,oper,remark,creator,executor,modifier,enable,createtime,modifytime,responsibleperson,exceplan,masterid,endtime",
							new QFilter[]{new QFilter("number", "in", allNumbers)});
			for (DynamicObject schema : schemas) {
				schemaMap.put(schema.getString("number"), schema);
			}
		}
		List<DynamicObject> saveList = new ArrayList<>(dataEntities.length);
		for (DynamicObject autoTrans : dataEntities) {
			// New schemes always get a fresh schema. Existing ones are paired with a schema by
			// number.
			boolean exists = existPkValues.contains(autoTrans.getPkValue());
			DynamicObject intellExecSchema;
			if (!exists) {
				intellExecSchema = TmcDataServiceHelper.newDynamicObject("gl_intellexecschema");
			} else {
				intellExecSchema = schemaMap.get(autoTrans.getString("number"));
			}
			// An existing scheme with no schema of the same number is skipped and not saved.
			if (intellExecSchema != null) {
				this.buildExecSchema(autoTrans, intellExecSchema);
				saveList.add(intellExecSchema);
			}
		}

		if (EmptyUtil.isNoEmpty(saveList)) {
			// Saves in a new transaction, apart from the surrounding operation's transaction.
			try (TXHandle tx = TX.requiresNew()) {
				TmcDataServiceHelper.save(saveList.toArray(new DynamicObject[0]));
			}
		}

	}

	/**
	 * creator must be set on the scheme, because its key is read without a null check for creator,
	 * modifier and responsible person.
	 */
	private void buildExecSchema(DynamicObject autoTrans, DynamicObject intellExecSchema) {
		intellExecSchema.set("number", autoTrans.getString("number"));// 编码
		intellExecSchema.set("name", autoTrans.getString("name"));// 名称
		intellExecSchema.set("status", "C");// 状态
		intellExecSchema.set("creator", autoTrans.getDynamicObject("creator").getPkValue());// 创建人
		DynamicObject executorDO = autoTrans.getDynamicObject("executor");
		// Falls back to the current user's id when the scheme has no executor.
		intellExecSchema.set("executor", EmptyUtil.isNoEmpty(executorDO) ? executorDO.getPkValue() : Long.valueOf(RequestContext.get().getCurrUserId()));// 执行人
		intellExecSchema.set("creator", autoTrans.getDynamicObject("creator").getPkValue());// 创建人
		// A scheme never modified takes its creator as modifier.
		if (autoTrans.getDynamicObject("modifier") == null) {
			intellExecSchema.set("modifier", autoTrans.getDynamicObject("creator").getPkValue());
		} else {
			intellExecSchema.set("modifier", autoTrans.getDynamicObject("modifier").getPkValue());
		}
		intellExecSchema.set("enable", autoTrans.get("enable"));
		intellExecSchema.set("createtime", autoTrans.getDate("createtime"));
		intellExecSchema.set("modifytime", autoTrans.getDate("modifytime"));
		intellExecSchema.set("responsibleperson", autoTrans.getDynamicObject("creator").getPkValue());
		intellExecSchema.set("exceplan", autoTrans.get("txtdesc"));
		intellExecSchema.set("masterid", autoTrans.get("masterid"));
		intellExecSchema.set("endtime", autoTrans.getDate("endtime"));
		intellExecSchema.set("sheduleplanid", autoTrans.get("sheduleplanid"));
		String type = autoTrans.getString("type");

		DynamicObjectCollection entrys = intellExecSchema.getDynamicObjectCollection("operationentry");
		// When a schema already has an operation entry, only the first entry's remark and filter
		// are refreshed. Its operation is not re-chosen from type.
		if (entrys.size() != 0) {
			DynamicObject entry = entrys.get(0);
			entry.set("remark", autoTrans.getString("comment"));
			entry.set("datafilter", autoTrans.getString("datafilter"));
		} else {
			// A schema without entries takes the scheme's id, so both records share one key.
			intellExecSchema.set("id", autoTrans.get("id"));
			DynamicObject newRow = entrys.addNew();
			newRow.set("bussiness", "fca_autotrans");
			// The transfer type runs the executetransfer operation; every other type runs
			// execautotrans.
			if (FcaTransTypeEnum.TRANSFER.getValue().equals(type)) {
				newRow.set("oper", "executetransfer");
			} else {
				newRow.set("oper", "execautotrans");
			}
			newRow.set("appid", "/WJL3RFSDXE9");
			newRow.set("entity", "fca_autotrans");
			newRow.set("remark", autoTrans.getString("comment"));
			newRow.set("datafilter", autoTrans.getString("datafilter"));
		}
	}
}
