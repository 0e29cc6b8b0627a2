/*
 * Repo with Class<?> as its first type argument and Object for the other two.
 */
package com.talsatra.dl.experimental.pojo;

import com.talsatra.dl.repo.Repo;

public interface PojoRepo extends Repo<Class<?>, Object, Object> {
}
