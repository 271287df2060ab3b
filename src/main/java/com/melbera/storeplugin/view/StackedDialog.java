package com.melbera.storeplugin.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.melbera.sticker.interestingtattos.R;

import java.util.LinkedList;

public class StackedDialog extends Dialog {
    private static LinkedList<StackedDialog> stack = new LinkedList<>();
    protected View contentView;
    private boolean keyEventsBlocked = false;
    protected int layer;
    protected int priority = 512;
    protected TextView titleView;

    public StackedDialog(Context context) {
        this(context, 0, R.style.StackedDialogTheme);
    }

    public StackedDialog(Context context, int layer, int themeResId) {
        super(context, themeResId);
        this.layer = layer;
        this.init(context);
    }

    // Inserts the dialog by priority; only the dialog at the head of the stack stays visible.
    private static void enqueue(StackedDialog dialog) {
        int size = stack.size();
        // A dialog already in the stack keeps its one place, wherever it is.
        if (stack.contains(dialog)) {
            return;
        }

        int index;
        for (index = 0; index < size; ++index) {
            StackedDialog current = stack.get(index);
            if (dialog.getPriority() >= current.getPriority()) {
                break;
            }
        }

        // The dialog is already showing because display() shows it before enqueuing. Inserted at
        // the head, it hides the old head; inserted lower, it hides itself until the dialogs above
        // it are removed.
        if (index == 0) {
            if (size != 0) {
                stack.peek().hide();
            }
        } else {
            dialog.hide();
        }

        stack.add(index, dialog);
    }

    // Removes the dialog; if it was at the head, the next one is shown again.
    private static void remove(StackedDialog dialog) {
        if (!stack.isEmpty()) {
            // Only popping the head reveals another dialog. Removing a hidden entry leaves the
            // screen unchanged.
            if (stack.peek() == dialog) {
                stack.pop();
                dialog = stack.peek();
                if (dialog != null) {
                    dialog.showNow(dialog.getContext());
                }
            } else {
                stack.remove(dialog);
            }
        }

    }

    private void showNow(Context context) {
        try {
            // Unwraps one theme-wrapper layer so a dialog built on a themed Activity context still
            // counts as Activity-backed; an Activity, itself a theme wrapper, is kept.
            if (!(context instanceof Activity) && context instanceof ContextThemeWrapper) {
                context = ((ContextThemeWrapper) context).getBaseContext();
            }

            // Without an Activity, the window gets an explicit type before it is shown.
            if (!(context instanceof Activity)) {
                this.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // A dialog whose window could not be shown stays out of the stack and hides no other.
    public void display(Context context) {
        this.showNow(context);
        if (isShowing()) {
            enqueue(this);
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return this.keyEventsBlocked ? false : super.dispatchKeyEvent(event);
    }

    public void dismiss() {
        // Leaves the stack before the window closes, so the next dialog is shown even if this one
        // was hidden.
        remove(this);
        super.dismiss();
    }

    public int getPriority() {
        return this.priority;
    }

    // Hook for subclasses, called from the constructor.
    public void init(Context context) {

    }

    public void setContentView(View view) {
        super.setContentView(view);
        this.contentView = view;
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.contentView = view;
    }

    public void setTitle(int titleId) {
        if (this.titleView != null && titleId > 0) {
            this.titleView.setVisibility(View.VISIBLE);
            this.titleView.setText(titleId);
        }

    }

    public void show() {
        this.display(this.getContext());
    }


}
