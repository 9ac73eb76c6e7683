package com.kk.xx.player;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows each item's text, either the CharSequence itself or toString(), in a TextView. It filters
 * by case-insensitive substring and records where the matches sit in the unfiltered list.
 */
public class FilterableListAdapter<T> extends BaseAdapter implements Filterable {

    private List<T> items;

    /**
     * Null until the first filter run. After that it is the master list and items holds only the
     * latest filter result.
     */
    private ArrayList<T> originalValues;

    private LayoutInflater inflater;

    private ItemFilter filter;

    /**
     * Positions in the unfiltered list of the items shown, replaced together with them when a
     * filter result is published.
     */
    private ArrayList<Integer> filteredPositions; 

    /**
     * Lock used to modify the content of {@link #items}. Any write operation
     * performed on the array should be synchronized on this lock. This lock is
     * also used by the filter (see {@link #getFilter()} to make a synchronized
     * copy of the original array of data.
     */
    private final Object lock = new Object();

    /** The resource indicating what views to inflate to display the content of this array adapter. */
    private int resourceId;
    private int dropDownResourceId;
    /**
     * If the inflated resource is not a TextView, {@link #fieldId} is used to find
     * a TextView inside the inflated views hierarchy. This field must contain the
     * identifier that matches the one defined in the resource file.
     */
    private int fieldId = 0;

    private Context context;

    /**
     * Indicates whether or not {@link #notifyDataSetChanged()} must be called whenever {@link #items} is modified.
     */
    private boolean notifyOnChange = true;

    /**
     * The list is stored as given, not copied. The whole layout must be a TextView, since the
     * field id is 0.
     */
    public FilterableListAdapter(Context context, int resource, List<T> items) {

        filteredPositions = new ArrayList<Integer>();

        init(context, resource, 0, items);
    }

    /**
     * Adds the specified object at the specified position in the array.
     *
     * @param object The object to insert into the array.
     * @param index The index at which the object must be inserted.
     */
    public void insert(T object, int index) {
        synchronized (lock) {
            if (originalValues != null) {
                // Once filtering has started, inserts go to the master list and appear only after
                // the next filter run.
                originalValues.add(index, object);
            } else {
                items.add(index, object);
            }
        }
        if (notifyOnChange) notifyDataSetChanged();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        notifyOnChange = true;
    }

    /**
     * Initializes the adapter.
     * @param context The current context.
     * @param resource The resource ID for a layout file containing a TextView to use when instantiating views.
     * @param textViewResourceId The id of the TextView within the layout resource to be populated.
     * @param items The objects to represent in the ListView.
     */
    private void init(Context context, int resource, int textViewResourceId, List<T> items) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dropDownResourceId = this.resourceId = resource;
        this.items = items;
        fieldId = textViewResourceId;
    }

    /**
     * Returns the context associated with this array adapter. The context is used to create views from the resource passed to the constructor.
     * @return The Context associated with this adapter.
     */
    public Context getContext() {
        return context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // The position within the current, possibly filtered, list.
        return position;
    }

    /** {@inheritDoc} */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, resourceId);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View view;
        TextView text;

        // A recycled view is reused and only its text is replaced.
        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            if (fieldId == 0) {
                //  If no custom field is assigned, assume the whole resource is a TextView
                text = (TextView) view;
            } else {
                //  Otherwise, find the TextView field within the layout
                text = (TextView) view.findViewById(fieldId);
            }
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        // Items must be non-null, because toString() is called on them here and in the filter.
        T item = getItem(position);
        if (item instanceof CharSequence) {
            text.setText((CharSequence)item);
        } else {
            text.setText(item.toString());
        }

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, dropDownResourceId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    /**
     * <p>Constrains the content of the adapter to the items whose text
     * contains the supplied string, ignoring case.</p>
     *
     * <p>Each filter run starts again from the original (unfiltered) items.</p>
     */
    private class ItemFilter extends Filter {

        /** A filter result with the unfiltered position of each of its values. */
        private class PositionedResults extends FilterResults {
            final ArrayList<Integer> positions = new ArrayList<Integer>();
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            PositionedResults results = new PositionedResults();

            // The master copy is taken lazily on the first run, on the filter's worker thread.
            if (originalValues == null) {
                synchronized (lock) {
                    originalValues = new ArrayList<T>(items);
                }
            }

            // A null or empty constraint restores every item, each at its own position.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<T> list;
                synchronized (lock) {
                    list = new ArrayList<T>(originalValues);
                }
                for (int i = 0; i < list.size(); i++) {
                    results.positions.add(i);
                }
                results.values = list;
                results.count = list.size();
            } else {
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<T> values;
                synchronized (lock) {
                    values = new ArrayList<T>(originalValues);
                }

                final int count = values.size();
                final ArrayList<T> newValues = new ArrayList<T>();

                for (int i = 0; i < count; i++) {
                    final T value = values.get(i);
                    if (value.toString().toLowerCase().contains(prefixString)) {
                        // Entry n of the positions belongs to entry n of newValues.
                        newValues.add(value);
                        // i indexes the master snapshot. For [Apple, Banana, Grape] and "ap",
                        // items become [Apple, Grape] and positions [0, 2].
                        results.positions.add(i);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            items = (List<T>) results.values;
            filteredPositions = ((PositionedResults) results).positions;
            // An empty result invalidates the data instead of reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
    /***
     * Returns the position in the original (unfiltered) list
     */
    public int getOriginalPosition(int position){
    	return filteredPositions.get(position);
    }
    
}
