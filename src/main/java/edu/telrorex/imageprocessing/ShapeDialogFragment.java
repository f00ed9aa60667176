/*
 * Shows an ImageShapeEditView inside a dialog without a title and closes the dialog as soon as
 * that view reports a shape click. The clicked Shape stays in selectedShape, where the caller can
 * read it after dismissal. A caller can assign colorView before the dialog is shown.
 */
package edu.telrorex.imageprocessing;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import edu.cet.starter2.R;
import edu.telrorex.base.listener.ShapeListener;

public class ShapeDialogFragment extends DialogFragment {
    public ImageShapeEditView colorView;
    Shape selectedShape;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.exam_linearcontainer, container, false);
        LinearLayout linearLayout = v.findViewById(R.id.linearContainer);

        // Reuses a view the caller set up, and creates a fresh one only when none was supplied.
        // A view kept from an earlier showing leaves its old container first.
        if (this.colorView == null)
            this.colorView = new ImageShapeEditView(getActivity());
        else if (this.colorView.getParent() != null)
            ((ViewGroup) this.colorView.getParent()).removeView(this.colorView);

        linearLayout.addView(this.colorView);
        // The view handles its own touches, which is where the shape click comes from.
        this.colorView.setOnTouchListener(this.colorView);
        this.colorView.setOnShapeClickListener(new ShapeListener() {
            @Override
            public final void onShapeEvent(Object value) {
                // Values that are not a Shape still close the dialog, but leave selectedShape
                // unchanged.
                if(value instanceof Shape)
                    selectedShape = (Shape)value;
                dismiss();
            }
        });
        return v;
    }
}
