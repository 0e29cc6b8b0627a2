/*
 * Maps synchronous replication state to and from a three-field record datatype that is built once
 * at class load. toMap writes the id, source key and replicated txn id in field order. fromMap
 * rebuilds the state from the source key and txn id.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.cdt.DataLayerType;
import com.talsatra.dl.cdt.DatatypeBuilder;
import com.talsatra.dl.replicator.SynchronousReplicationState;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.xml.namespace.QName;

public final class SynchronousReplicationStateCdt {

	public static final String FLD_ID = "id";

	public static final String FLD_SOURCE_KEY = "sourceKey";

	public static final String FLD_TXN_ID = "txnId";

	private static final Datatype SYNCHRONOUS_REPLICATION_STATE_DT;

	static {
		Datatype synchronousReplicationState_dt = DatatypeBuilder.recordBuilder(
				DataLayerType.SYNCHRONOUS_REPLICATION_STATE.id()).addFields(
						new NamedTypedValue(FLD_ID, TalsatraTypeLong.STRING),
						new NamedTypedValue(FLD_SOURCE_KEY, TalsatraTypeLong.STRING),
						new NamedTypedValue(FLD_TXN_ID, TalsatraTypeLong.INTEGER)).build();
		// The name is attached before assignment to the final field, so every getDatatype caller
		// sees the named type.
		synchronousReplicationState_dt.setQualifiedName(new QName("http://www.talsatra.com/ae/types/2009",
				"SynchronousReplicationState"));
		SYNCHRONOUS_REPLICATION_STATE_DT = synchronousReplicationState_dt;
	}

	private SynchronousReplicationStateCdt() {
	}

	public static Datatype getDatatype() {
		return SYNCHRONOUS_REPLICATION_STATE_DT;
	}

	public static SynchronousReplicationState fromMap(Map<String, Object> map) {
		// Casting through Number accepts an Integer or a Long alike, so Integer 7 becomes 7L. A
		// missing txn id makes longValue throw NullPointerException.
		Long txnId = ((Number) map.get(FLD_TXN_ID)).longValue();
		return new SynchronousReplicationState(
				(String) map.get(FLD_SOURCE_KEY),
				txnId);
	}

	public static Map<String, Object> toMap(SynchronousReplicationState state) {
		// Insertion order keeps the keys in the datatype's field order.
		Map<String, Object> map = Maps.newLinkedHashMap();
		map.put(FLD_ID, state.getId());
		map.put(FLD_SOURCE_KEY, state.getSourceKey());
		map.put(FLD_TXN_ID, state.getReplicatedTxnId());
		return map;
	}

}
