package com.talsatra.dl.txn;

/**
 * Operation type of a {@link TxnOp}, as found in {@link TxnMetadata#getOps()}
 */
public enum TxnOpType {
	/**
	 * Txns lets a later DELETE cancel an earlier UPSERT. Its switches skip any other constant.
	 */
	UPSERT,
	DELETE
}
