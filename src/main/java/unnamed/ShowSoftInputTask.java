/*
 * Timer task that, when it fires, asks UIUtil to show the soft keyboard for the stored EditText,
 * so the request can run after a delay.
 */
package unnamed;

import android.content.Context;
import android.widget.EditText;

import com.iflytek.yd.util.UIUtil;

import java.util.TimerTask;

public final class ShowSoftInputTask extends TimerTask {

  final Context context;
  final EditText editText;

  public ShowSoftInputTask(Context context, EditText editText) {

    this.context = context;
    this.editText = editText;
  }


  @Override
  public final void run() {
    UIUtil.showSoftInput(this.context, this.editText);
  }
}
