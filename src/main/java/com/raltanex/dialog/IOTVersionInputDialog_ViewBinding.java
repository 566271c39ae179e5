/*
 * Connects an IOTVersionInputDialog to the views of its layout. The constructor looks up each view
 * by id, casts it into the matching field of the dialog and wires the confirm button to
 * onViewClicked. unbind reverses this by clearing those fields and the click listener, and it can
 * succeed only once.
 */
package com.raltanex.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.greendrivenew.R;

public class IOTVersionInputDialog_ViewBinding implements Unbinder {
  private IOTVersionInputDialog target;

  private View btnConfirm;

  public IOTVersionInputDialog_ViewBinding(IOTVersionInputDialog target) {
    // With no root view given, it searches the dialog window's decor view, so the dialog's content
    // must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public IOTVersionInputDialog_ViewBinding(final IOTVersionInputDialog target, View source) {
    this.target = target;

    // Each required lookup throws an exception naming the field if the id is missing or the view
    // is of another type.
    target.etVersion = Utils.findRequiredViewAsType(source, R.id.etVersion, "field 'etVersion'", EditText.class);
    target.tvMainVersion = Utils.findRequiredViewAsType(source, R.id.tvMainVersion, "field 'tvMainVersion'", TextView.class);
    target.update_list = Utils.findRequiredViewAsType(source, R.id.update_list, "field 'update_list'", RadioGroup.class);
    target.rbIoTUpdate = Utils.findRequiredViewAsType(source, R.id.rbIoTUpdate, "field 'rbIoTUpdate'", RadioButton.class);
    target.rbECUUpdate = Utils.findRequiredViewAsType(source, R.id.rbECUUpdate, "field 'rbECUUpdate'", RadioButton.class);
    View view;
    // The description names the target method, so a missing button is reported against
    // onViewClicked.
    view = Utils.findRequiredView(source, R.id.btnConfirm, "method 'onViewClicked'");
    btnConfirm = view;
    // The debouncing listener ignores further clicks until the current one is handled, so a quick
    // double tap calls onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    IOTVersionInputDialog target = this.target;
    // A second call throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etVersion = null;
    target.tvMainVersion = null;
    target.update_list = null;
    target.rbIoTUpdate = null;
    target.rbECUUpdate = null;

    // Removing the listener stops the button from calling back into the dialog after unbinding.
    btnConfirm.setOnClickListener(null);
    btnConfirm = null;
  }
}
