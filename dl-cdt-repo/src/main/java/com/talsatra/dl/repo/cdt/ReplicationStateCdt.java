/*
 * Converts replication state between the domain object and a string-keyed map shaped like a
 * seven-field record datatype, which is built once at class load. toMap writes every field,
 * formatting the two timestamps as ISO-8601 GMT strings with milliseconds. fromMap parses those
 * timestamps from XSD dateTime text and takes sequence number and primary term from its arguments.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.cdt.DataLayerType;
import com.talsatra.dl.cdt.DatatypeBuilder;
import com.talsatra.dl.core.base.JsonUtils;
import com.talsatra.dl.replicator.ReplicationState;
import com.appiancorp.common.xml.XsdLexicalValueConverter;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.xml.namespace.QName;

public final class ReplicationStateCdt {

	/**
	 * Each key is both a datatype field name and a map key, so renaming one changes the record
	 * schema and the map layout together.
	 */
	public static final String SOURCE_KEY = "sourceKey";

	public static final String SEQ_NO = "seqNo";

	public static final String PRIMARY_TERM = "primaryTerm";

	private static final String UP_TO_DATE_AS_OF = "upToDateAsOf";

	private static final String LATEST_REPLICATED_TXN_ID = "latestReplicatedTxnId";

	private static final String REPLICATING_SERVER = "replicatingServer";

	private static final String REPLICATING_SERVER_HEARTBEAT = "replicatingServerHeartbeat";

	private static final Datatype REPLICATION_STATE_DT;

	static {
		Datatype replication_state_dt = DatatypeBuilder.recordBuilder(DataLayerType.REPLICATION_STATE.id()).addFields(
				new NamedTypedValue(SOURCE_KEY, TalsatraTypeLong.STRING),
				new NamedTypedValue(SEQ_NO, TalsatraTypeLong.INTEGER),
				new NamedTypedValue(PRIMARY_TERM, TalsatraTypeLong.INTEGER),
				new NamedTypedValue(UP_TO_DATE_AS_OF, TalsatraTypeLong.TIMESTAMP),
				new NamedTypedValue(LATEST_REPLICATED_TXN_ID, TalsatraTypeLong.INTEGER),
				new NamedTypedValue(REPLICATING_SERVER, TalsatraTypeLong.STRING),
				new NamedTypedValue(REPLICATING_SERVER_HEARTBEAT, TalsatraTypeLong.TIMESTAMP)).build();
		// The qualified name is set before the datatype is published to the final field, so
		// getDatatype never returns it unnamed.
		replication_state_dt.setQualifiedName(new QName("http://www.talsatra.com/ae/types/2009", "ReplicationState"));
		REPLICATION_STATE_DT = replication_state_dt;
	}

	private ReplicationStateCdt() {
	}

	public static Datatype getDatatype() {
		return REPLICATION_STATE_DT;
	}

	/**
	 * Values under the seqNo and primaryTerm keys are ignored. The other values are cast directly,
	 * so a non-String under a string key throws ClassCastException.
	 */
	public static ReplicationState fromMap(Map<String, Object> map, long seqNo, long primaryTerm) {
		String upToDateAsOf = (String) map.get(UP_TO_DATE_AS_OF);
		String replicatingServer = (String) map.get(REPLICATING_SERVER);
		String replicationServerHeartBeat = (String) map.get(REPLICATING_SERVER_HEARTBEAT);
		// An Integer txn id such as 42 is widened to Long 42. A missing key fails the instanceof
		// test and yields null, and any other Number type throws ClassCastException.
		Long txnId = map.get(LATEST_REPLICATED_TXN_ID) instanceof Integer
				? Long.valueOf(((Integer) map.get(LATEST_REPLICATED_TXN_ID)).longValue())
				: (Long) map.get(LATEST_REPLICATED_TXN_ID);
		// Null or empty timestamp strings become null rather than reaching the XSD parser.
		return new ReplicationState((String) map.get(SOURCE_KEY), seqNo, primaryTerm,
				Strings.isNullOrEmpty(upToDateAsOf) ? null : XsdLexicalValueConverter.convertFromXsdLexicalDateTime(
						upToDateAsOf), txnId, replicatingServer,
						Strings.isNullOrEmpty(replicationServerHeartBeat) ? null : XsdLexicalValueConverter
								.convertFromXsdLexicalDateTime(replicationServerHeartBeat));
	}

	/**
	 * The LinkedHashMap keeps entries in the datatype's field order. A null timestamp stays null.
	 */
	public static Map<String, Object> toMap(ReplicationState state) {
		Map<String, Object> map = Maps.newLinkedHashMap();
		map.put(SOURCE_KEY, state.getSourceKey());
		map.put(SEQ_NO, state.getSeqNo());
		map.put(PRIMARY_TERM, state.getPrimaryTerm());
		map.put(UP_TO_DATE_AS_OF, state.getUpToDateAsOf() == null ? null
				: JsonUtils.ISO8601_GMT_WITH_MILLIS_FORMAT.format(state.getUpToDateAsOf()));
		map.put(LATEST_REPLICATED_TXN_ID, state.getLatestReplicatedTxnId());
		map.put(REPLICATING_SERVER, state.getReplicatingServer());
		map.put(REPLICATING_SERVER_HEARTBEAT, state.getReplicatingServerHeartbeat() == null ? null
				: JsonUtils.ISO8601_GMT_WITH_MILLIS_FORMAT.format(state.getReplicatingServerHeartbeat()));
		return map;
	}

}
