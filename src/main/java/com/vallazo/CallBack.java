/*
 * Generic callback that receives either a typed result or an integer error code with a message.
 */
package com.vallazo;

public interface CallBack<T> {

  void onSuccess(T t);
  void onFailure(int errorCode, String msg);
}
