/*
 * Shows service items as cards, each with a title, counter, due text, remaining share and a reset
 * button. A click on the button passes that card's item to the listener. The list is sorted by
 * localized title once, in the constructor. Every card is inflated fresh, so a view hidden while
 * filling one card cannot carry over to another.
 */
package app.sensorvalues;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import io.raldelor.bimmerlink.R;

import ecu.ServiceItem;
import listeners.ClickListenerBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ServiceListAdapter extends BaseAdapter {

    public interface ServiceResetListener {
        public void onServiceReset(ServiceItem serviceItem);
    }

    private ArrayList services;
    private Context context;
    private ServiceResetListener listener;

	public ServiceListAdapter(Context context, ArrayList services, ServiceResetListener listener){
		this.context = context;
        // Sorts the caller's list in place, so the caller sees the new order as well. Titles are
        // compared with String.compareTo, which orders by character code, so "Oil" comes before
        // "brake".
        Collections.sort(services, new ServiceComparator());
        this.services = services;
        this.listener = listener;
	}

	public int getCount(){
		return services.size();
	}

	public Object getItem(int position){
		return services.get(position);
	}

	public long getItemId(int position){
		return position;
	}

	public View getView(int i, View view, ViewGroup group){
		// The passed view is not reused; a new card is inflated for every position.
		CardView cardView = (CardView)LayoutInflater.from(context).inflate(R.layout.grid_item_service, null, true);
        cardView.setForeground(null);
        final ServiceItem service = (ServiceItem)services.get(i);
        TextView serviceTitleTextView = (TextView)cardView.findViewById(R.id.service_title_text_view);
        serviceTitleTextView.setText(service.getTitle(context));
        TextView serviceCountTextView = (TextView)cardView.findViewById(R.id.service_count_text_view);
        serviceCountTextView.setText(String.format(context.getString(R.string.service_counter_format), service.getCount()));
        TextView dueToTextView = (TextView)cardView.findViewById(R.id.due_to_text_view);
        String dueTo = service.getDueTo(context);
        // A null or empty due text hides the view instead of leaving an empty line.
        if( dueTo != null && dueTo.length() > 0 ) {
            dueToTextView.setText(service.getDueTo(context));
        } else {
            dueToTextView.setVisibility(View.GONE);
        }
        TextView remainingTextView = (TextView)cardView.findViewById(R.id.service_remaining_text_view);
        ProgressBar progressBar = (ProgressBar)cardView.findViewById(R.id.service_progress_bar);
        // Remaining values up to 100 are shown as text and as progress; 40, for example, fills the
        // bar to 40 under the default maximum of 100. Larger values hide both views.
        if( service.getRemaining() <= 100 ) {
            remainingTextView.setText(String.format(context.getString(R.string.service_remaining_format), service.getRemaining()));
            progressBar.setProgress(service.getRemaining());
        } else {
            remainingTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
        Button resetButton = (Button)cardView.findViewById(R.id.service_reset_button);
        // The final service captured here ties each button to the item of its own card.
        resetButton.setOnClickListener(new ClickListenerBase() {
            protected void handleClick(View view) {
                listener.onServiceReset(service);
            }
        });
		return cardView;
	}

    /**
     * Inner, not static, because it reads the adapter's context to get localized titles.
     */
    private class ServiceComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareServices((ServiceItem)o1, (ServiceItem)o2);
        }

        public int compareServices(ServiceItem serviceItem1, ServiceItem serviceItem2) {
            return serviceItem1.getTitle(context).compareTo(serviceItem2.getTitle(context));
        }
    }

}
