/*
 * Binds Patient items in a MultiType list to rows showing the patient ID and a first_last name,
 * and reports a tapped row's Patient to a listener. Each holder remembers the Patient it was last
 * bound to. This lets the click handler, attached once in the holder's constructor, report the
 * row's current patient even after the row is recycled.
 */
package cn.ixvolia.photoimaging.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ixvolia.photoimaging.R;
import cn.ixvolia.photoimaging.base.ibase.OnTouchListener;
import cn.ixvolia.photoimaging.data.entity.Patient;

import me.drakeet.multitype.ItemViewBinder;

public class PatientViewBinder extends ItemViewBinder<Patient, PatientViewBinder.ViewHolder> {
    private OnTouchListener<Patient> mOnTouchListener;

    @NonNull
    @Override
    protected ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_patient, parent, false);
        return new ViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull Patient patient) {
        // Updated on every bind because the click listener is fixed per holder and reads this
        // field at tap time.
        holder.mPatient = patient;
        holder.mPatientId.setText(patient.getPatientID());
        // First name and last name are joined with an underscore, e.g. "Li" and "Wei" give
        // "Li_Wei"; a null part prints as "null".
        holder.mPatientName.setText(String.format("%s_%s", patient.getPatientFirstName(), patient.getPatientLastName()));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mPatientId;
        private TextView mPatientName;
        private Patient mPatient;

        ViewHolder(View itemView) {
            super(itemView);
            // Attached once per holder, so binding never has to replace the listener.
            itemView.setOnClickListener(this);
            mPatientId = itemView.findViewById(R.id.patient_id);
            mPatientName = itemView.findViewById(R.id.patient_name);
        }

        @Override
        public void onClick(View v) {
            // The listener is read when the row is tapped, so setOnTouchListener needs to run
            // before rows can be tapped.
            mOnTouchListener.onTouch(v, mPatient);
        }
    }

    public void setOnTouchListener(OnTouchListener<Patient> onTouchListener) {
        this.mOnTouchListener = onTouchListener;
    }
}
