/*
 * Binds a Title item to the header row of the patient list, putting its id and name text into
 * views with the same ids that patient rows use. Header rows hold no state and react to no taps.
 */
package cn.ixvolia.photoimaging.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ixvolia.photoimaging.R;
import cn.ixvolia.photoimaging.data.entity.Title;

import me.drakeet.multitype.ItemViewBinder;

public class TitleViewBinder extends ItemViewBinder<Title, TitleViewBinder.ViewHolder> {
    @NonNull
    @Override
    protected ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // Header layout, separate from item_patient, but it keeps the patient_id and patient_name
        // view ids.
        View root = inflater.inflate(R.layout.item_patient_title, parent, false);
        return new ViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull Title title) {
        // The header's columns line up with PatientViewBinder rows by sharing the same view ids.
        holder.mPatientId.setText(title.getId());
        holder.mPatientName.setText(title.getName());
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mPatientId;
        private TextView mPatientName;

        ViewHolder(View itemView) {
            super(itemView);
            mPatientId = itemView.findViewById(R.id.patient_id);
            mPatientName = itemView.findViewById(R.id.patient_name);
        }
    }
}
