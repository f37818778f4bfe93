/*
 * Runs background work as an Android AsyncTask and, when it finishes, tells an optional listener
 * on the UI thread; the listener receives the task itself, not the result string.
 */
package unnamed;

import android.os.AsyncTask;

public abstract class AsyncCallbackTask
    extends AsyncTask {
  protected final RequestConfig config;
  private TaskListener listener;

  public AsyncCallbackTask(RequestConfig config) {
     this.config = config;
  }

  protected void notifyResult(String result) {
       if (listener != null) {
          listener.onTaskFinished(this);
       }
    }

  public final void setListener(TaskListener listener) {
     this.listener = listener;
  }

  @Override
  protected void onPostExecute(Object result) {
     // The result must be a String or null; any other type throws ClassCastException here.
     notifyResult((String) result);
  }

}
