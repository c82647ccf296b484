package com.garnelix.endlesscatalog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.widgets.TemplateItemView;
import com.garnelix.endlesscatalog.widgets.TemplateItemViewGroup;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 *
 * abstract adapter class for data-driven application. works with pages (1 page = 1 adapter position).
 * pages are build of templates. template is VIEW layout xml with TemplateItemViewGroup elements inside.
 * each TemplateItemViewGroup holds exactly one item view, created by the adapter (@see #createItemView()).
 * 
 * there is pre-build set of templates (@see #collectLayouts()), located in res/layout/page_col_X.xml
 * 
 * @param <D> - data item type
 * @param <V> - item view type, that extends TemplateItemView
 */
public abstract class AbstractDataAdapter<D, V extends TemplateItemView<D>> extends BaseAdapter {
	
	public static final String TAG = AbstractDataAdapter.class.getSimpleName();

	/**
	 * One page: the template layout it uses, the overall index of its first item, and its items.
	 * startIndex is a running total across pages.
	 */
	protected class ColumnData {
		int templateId;
		int startIndex;
		List<D> data;
	}

	private Random random = new Random();

	private Integer nextStartIndex = 0;
	private Object nextStartIndexLock = new Object();

	protected List<Integer> templateLayouts = new ArrayList<Integer>();
	protected Map<Integer, ColumnData> cache = new HashMap<Integer, AbstractDataAdapter<D, V>.ColumnData>();
	protected Map<Integer, Integer> templates = new HashMap<Integer, Integer>();
	protected Map<Integer, List<Integer>> templatesBySize = new HashMap<Integer, List<Integer>>();

	protected final Context context;
	

	/**
	 * Instantiates a new abstract data adapter.
	 * 
	 * @param context the context
	 */
	public AbstractDataAdapter(final Context context) {
		super();
		this.context = context;
		// This runs inside the constructor, so an override of collectLayouts() runs before the
		// subclass's own fields are assigned. It must use only constants.
		collectLayouts();
	}

	/**
	 * Collects all available page column layouts
	 */
	protected void collectLayouts() {
		addLayout(R.layout.page_col_1);
		addLayout(R.layout.page_col_2);
		addLayout(R.layout.page_col_3);
		addLayout(R.layout.page_col_4);
		addLayout(R.layout.page_col_5);
		addLayout(R.layout.page_col_6);
		addLayout(R.layout.page_col_7);
		addLayout(R.layout.page_col_8);
		addLayout(R.layout.page_col_9);
		addLayout(R.layout.page_col_10);
	}

	protected void clearLayouts() {
		templates.clear();
		templateLayouts.clear();
		templatesBySize.clear();
	}

	/**
	 * Adds the layout, that will be used as a template
	 * 
	 * @param templateLayoutId the template layout id
	 */
	protected void addLayout(final Integer templateLayoutId) {
		// Re-adding a layout is ignored, so templateLayouts holds no duplicates.
		if (!templates.containsKey(templateLayoutId)) {
			templateLayouts.add(templateLayoutId);
			// Inflated only to count its TemplateItemViewGroup slots; the view itself is then
			// dropped.
			ViewGroup templateView = (ViewGroup) LayoutInflater.from(getContext()).inflate(templateLayoutId, null);

			//we have to find TemplateItemViewGroup's inside the `templateView` 
			List<View> list = Utils.findViewByType(templateView, TemplateItemViewGroup.class);
			int size = list.size();
			templates.put(templateLayoutId, size);

			//group templates by number of inside item views.
			List<Integer> templates = templatesBySize.get(size);
			// The local `templates` here shadows the field and holds the list of layouts that have
			// this slot count.
			if (templates == null) {
				templates = new ArrayList<Integer>();
				templatesBySize.put(size, templates);
			}
			templates.add(templateLayoutId);
		}
	}

	public Context getContext() {
		return context;
	}

	protected int getTemplateIdByPos(final int pos) {
		ColumnData item = cache.get(pos);
		// -1 means the page is not cached yet.
		return item != null ? item.templateId : -1;
	}

	protected int getTemplateItemsCountById(final int templateId) {
		// Unboxing throws NullPointerException for a layout never passed to addLayout.
		return templates.get(templateId);
	}

	protected int getTemplateItemsCountByPos(final int pos) {
		int tmpl = getTemplateIdByPos(pos);
		return tmpl > -1 ? templates.get(tmpl) : 0;
	}

	public List<Integer> getTemplateLayouts() {
		return templateLayouts;
	}

	protected void addColumnData(final int index, final int templateId, final List<D> dataItems) {
		ColumnData columnData = new ColumnData();
		columnData.data = dataItems;
		columnData.templateId = templateId;
		
		// Start indexes are handed out in call order. For example, pages of 3 and then 2 items get
		// startIndex 0 and 3, and the next page starts at 5.
		synchronized (nextStartIndexLock) {
			columnData.startIndex = nextStartIndex;
			nextStartIndex += dataItems.size();
		}
		cache.put(index, columnData);
	}

	@Override
	public int getCount() {
		// This counts pages, not items.
		return cache.size();
	}

	@Override
	public Object getItem(final int position) {
		return cache.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	/**
	 * Returns list of views, that extends specified type. usually it is TemplateItemViewGroup
	 * 
	 * @param viewGroup the view group
	 * @param cls the cls
	 * @return the view list
	 */		
	protected List<View> getViewList(final ViewGroup viewGroup, final Class<?> cls) {
		return Utils.findViewByType(viewGroup, cls);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View returnView = convertView;
		ColumnData cachedData = cache.get(position);
		// An uncached page starts a load and returns convertView unchanged, which may be null.
		if (cachedData == null) {
			loadData(position);
		} else {
			boolean crateNewView = false;
			if (returnView == null) {
				crateNewView = true;
			}

			if (returnView != null) {
				Object tag = returnView.getTag(R.id.view_layout_id);
				// A recycled view is reused only if it was inflated from this page's template; the
				// tag is set just below.
				if (!(tag instanceof Integer) || (Integer) tag != cachedData.templateId) {
					crateNewView = true;
				}
			}

			if (crateNewView) {
				returnView = LayoutInflater.from(getContext()).inflate(cachedData.templateId, null);
				returnView.setTag(R.id.view_layout_id, cachedData.templateId);
			}

			//obtain list of TemplateItemViewGroup
			List<View> list = getViewList((ViewGroup) returnView, TemplateItemViewGroup.class);
			if (list != null) {
				//process
				for (int viewGroupIdx = 0; viewGroupIdx < list.size(); viewGroupIdx++) {
					ViewGroup child = (ViewGroup) list.get(viewGroupIdx);
					V view;
					// An empty slot means the page view was just inflated. The item view is
					// created once per slot and reused after that.
					if (child.getChildCount() == 0) {
						//create the item view
						view = createItemView();						
						child.addView(view);
					} else {
						view = (V) child.getChildAt(0);
					}					
					// The position is the item's overall index: page start plus slot index.
					view.setItemPosition(cachedData.startIndex + viewGroupIdx);					
					// The last page can have fewer items than slots. Extra slots get a position
					// but no data.
					if (viewGroupIdx < cachedData.data.size()) {
						bindData(view, cachedData.data.get(viewGroupIdx));						
					}
				}
			}
		}
		return returnView;
	}
	
	protected abstract V createItemView();
	
	@Override
	public int getViewTypeCount() {
		return templateLayouts != null ? templateLayouts.size() : 1;
	}

	/**
	 * Every template defines for itself if `convertView` should be used or should be re-created: its
	 * index in templateLayouts, below getViewTypeCount.
	 */
	@Override
	public int getItemViewType(final int position) {
		ColumnData item = cache.get(position);
		return item != null ? templateLayouts.indexOf(item.templateId) : super.getItemViewType(position);
	}

	/**
	 * Bind data to it's view
	 * 
	 * @param itemView the item view
	 * @param data the data
	 */
	protected void bindData(final V itemView, final D data) {
		itemView.setData(data);
	}

	protected void clear() {
		cache.clear();
		synchronized (nextStartIndexLock) {
			nextStartIndex = 0;
		}
	}

	public void refresh() {
		clear();
		loadData(0);
	}

	protected abstract void loadData(int from);

	/**
	 * Picks a random template with exactly this many slots. Throws if there is none, and returns 0
	 * for a count of 0 or less.
	 */
	protected int findTemplateIdByItemCount(final Integer numOfColumns) {
		int result = 0;
		if (numOfColumns > 0) {
			List<Integer> tmplts = templatesBySize.get(numOfColumns);
			if (tmplts == null || tmplts.size() == 0) {
				throw new InvalidParameterException("Can't get any templates for " + numOfColumns + " item(s)");
			}

			//randomly select the template
			int size = tmplts.size();
			int idx = random.nextInt(size);

			result = tmplts.get(idx);
		}
		return result;
	}

	/**	
	 * Gets the template id for specified position. We'll run through pre-defined set of page templates and return each in turn
	 * 
	 * @param pos the page index 
	 * @return the template id
	 */
	protected int findTemplateIdByPos(final int pos) {
		// Round robin over templateLayouts. With 10 layouts, page 12 uses templateLayouts.get(2).
		if (templateLayouts.size() == 0) {
			throw new InvalidParameterException("The templateLayouts size is null. Can't get any templates.");
		}
		
		int result = 0;
		if (templateLayouts.size() > 0) {
			int idx = pos % templateLayouts.size();
			result = templateLayouts.get(idx);
		}
		
		return result;
	}
	
	public List<D> getPositionData(final int position) {
		List<D> data = null;
		ColumnData columnData = cache.get(position);
		if (columnData != null) {
			data = columnData.data;
		}
		return data;
	}	
	
	/**
	 * Appends pages after those already cached. With more than 4 items left, a page takes a random
	 * 2 to 4 items; otherwise it takes all that remain. Every count from 2 to 4 needs a template,
	 * and so does 1 for a lone item, or findTemplateIdByItemCount throws.
	 */
	protected void processDataByColumns(final Collection<D> result) {		
		if (result != null) {
			int pos = cache.size();
			int totalItems = result.size();
			if (totalItems > 0) {
				Iterator<D> iterator = result.iterator();
				
				//process partially obtained data
				do {
					//for each obtained set we shall associate random template
					double numOfColumns = 0;
					if (totalItems > 4) {
						numOfColumns = random.nextInt(4) + 1;
					} else {
						//minimum
						numOfColumns = totalItems;
					}
					
					//avoid a single-item column while more than one item is left
					if (totalItems > 1 && numOfColumns == 1) {
						numOfColumns = 2;
					}
					
					int templateId = findTemplateIdByItemCount((int) numOfColumns);
					List<D> data = new ArrayList<D>();
					for (int j = 0; j < numOfColumns; j++) {
						if (iterator.hasNext()) {
							data.add(iterator.next());
						}
					}
					addColumnData(pos, templateId, data);
					
					// Compound assignment narrows the double back to int.
					totalItems -= numOfColumns;
					pos++;
				} while (totalItems > 0);					
			}
		}
	}

}
