/*
 * Empty interface with no methods; AdMobReq implements it.
 */
package com.dralator.admob.req;

public interface AdMobReqProcesser {

}
