/*
 * Repo with Object for all three type parameters, adding no members.
 */
package com.talsatra.dl.experimental.generic;

import com.talsatra.dl.repo.Repo;

public interface GenericRepo extends Repo<Object, Object, Object> {


}
