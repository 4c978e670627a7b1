/*
 * Two-way outcome callback: a result on success, or the exception and result on failure.
 */
package app.main.support;

/**
 * Told by SsaidUpdateTask, on the main thread, how its POST ended.
 */
public interface UpdateCallback {
  void onSuccess(Object result);

  void onFail(Exception e, Object result);
}
