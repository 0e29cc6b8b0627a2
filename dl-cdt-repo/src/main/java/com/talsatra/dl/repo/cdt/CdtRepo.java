/*
 * Binds Repo to Datatype and TypedValue type arguments and adds Closeable, so every repo supports
 * close().
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.repo.Repo;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;

import java.io.Closeable;

public interface CdtRepo extends Repo<Datatype, TypedValue, TypedValue>, Closeable {
}
