// Stand-in for the EditSpinner library (com.brabefen.editspinner): it is not served by any
// registry, so this small replacement is written from the app's own callers.
package com.brabefen.editspinner;

import android.content.Context;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

/**
 * A text field that opens a dropdown list when tapped. Picking an item puts its toString() into
 * the field. When not editable the text can only be set by picking.
 */
public class EditSpinner extends EditText {

    public interface OnShowListener {
        void onShow();
    }

    private ListPopupWindow popup;
    private ListAdapter adapter;
    private KeyListener keyListener;
    private AdapterView.OnItemClickListener itemClickListener;
    private OnShowListener showListener;

    public EditSpinner(Context context) {
        super(context);
        init(context);
    }

    public EditSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        keyListener = getKeyListener();
        popup = new ListPopupWindow(context);
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setOnItemClickListener((parent, view, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            setText(item == null ? "" : item.toString());
            popup.dismiss();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(parent, view, position, id);
            }
        });
    }

    public void setEditable(boolean editable) {
        if (editable) {
            setKeyListener(keyListener);
            setFocusable(true);
            setFocusableInTouchMode(true);
        } else {
            setKeyListener(null);
            setFocusable(false);
            setFocusableInTouchMode(false);
        }
        setClickable(true);
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        popup.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnShowListener(OnShowListener listener) {
        showListener = listener;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (adapter == null || popup.isShowing()) {
            return handled;
        }
        popup.show();
        if (showListener != null) {
            showListener.onShow();
        }
        return true;
    }
}
