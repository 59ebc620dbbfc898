/*
 * Shows purchasable products as a list of grouped rows, each with one buy button per product
 * variant, and starts purchases through the purchase manager. The view model supplies the
 * products, which the adapter groups into rows. The purchase manager supplies a map from product
 * id to owned flag, which is copied into the adapter; a change to either one rebuilds the rows.
 * Billing callbacks are posted through the task runner to reload owned status and the edit button
 * state. Each buy button carries a tag holding its product, variant and owned flag, which
 * purchaseItem reads to start the purchase.
 */
package net.alromex.android.billing3;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import access.AccessChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

import net.alromex.android.AlroMex;
import net.alromex.android.net.EventManagement;
import net.alromex.android.util.BaseActivity;
import net.alromex.android.util.TaskRunner;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.play.GameSubsInfoMsg;
import net.alromex.protocols.payment.ProductDurations;

import billing.BillingListener;
import billing.PurchaseListener;
import billing.PurchaseManager;
import billing.PurchaseViewModel;

public class PurchaseAct extends BaseActivity implements BillingListener, PurchaseListener
{
	protected PurchaseViewModel viewModel;
	/**
	 * When false, a "not supported" dialog is shown and pressing OK finishes the activity.
	 */
	protected boolean available = true;
	/**
	 * Gates the upgrade and change button labels and the choice of a product to replace in
	 * buyProduct.
	 */
	protected boolean upgradesEnabled = true;
	private PurchaseManager purchaseManager;
	private SubscriptionAdapter adapter;
	private Button editButton;
	private android.widget.ListView listView;

	/**
	 * Set as the tag of each buy button. owned is the row's owned flag as it stood when that
	 * button was bound, not only this product's own status.
	 */
	@Data
	@AllArgsConstructor
	static class ButtonTagData
	{
		private ProductPurchaseData product;
		private ProductPurchaseData.VariantInfo variant;
		private boolean owned;
	}

	/**
	 * Each list item is a group of products combined into one row. The first product in the group
	 * supplies the title, the description and the no-new-orders flag.
	 */
	private static class SubscriptionAdapter extends ArrayAdapter<List<ProductPurchaseData>>
	{
		private List<ProductPurchaseData> items;
		/**
		 * Null means owned status is not known yet. Then nothing counts as owned and every buy
		 * button is disabled.
		 */
		private Map<String, Boolean> statusMap = null;
		private PurchaseAct activity;

		public SubscriptionAdapter(PurchaseAct activity) {
			super(activity, 0);
			this.activity = activity;
		}

		/**
		 * Returns false when the map is null, or when the ids are null or empty, because intersect
		 * then returns an empty set.
		 */
		private boolean matchesAny(Collection<String> which)
		{
			return statusMap != null &&
						!intersect(which, statusMap.keySet()).isEmpty();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		/**
		 * A product counts as owned when its id or any old alias is a key in the map, whatever
		 * Boolean value that key holds.
		 */
		private boolean isOwned(GameSubsInfoMsg msg) {
			if (matchesAny(msg.getOldAlias()))
			{
				return true;
			}
			return statusMap != null && statusMap.containsKey(msg.getProd());
		}

		/**
		 * Binds a row and reuses its existing status child views, inflating another one each time
		 * the group has more variants than children.
		 */
		public void bindRow(View v, int position)
		{
			android.widget.TextView tvTitle = v.findViewById(R.id.purchase_rowtext);
			android.widget.TextView tvDesc = v.findViewById(R.id.purchase_detailtext);
			tvTitle.setText("");
			tvDesc.setText("");

			ProductPurchaseData data = getItem(position).get(0);
			GameSubsInfoMsg msg = data.getInfo();
			tvTitle.setText(msg.getTitle());
			String des = msg.getDesc().replace("<br>","\n");
			List<String> periods = new ArrayList<>();

			ViewGroup statusArea = (ViewGroup) v.findViewById(R.id.purchase_row_statusarea);
			// Hiding every status child first keeps leftover variant rows from a reused view from
			// showing when the new group has fewer variants.
			for (int k=0; k < statusArea.getChildCount(); ++k)
			{
				statusArea.getChildAt(k).setVisibility(View.GONE);
			}
			android.widget.ImageView imgStatusOK = (android.widget.ImageView)
					v.findViewById(R.id.purchase_status_ok);
			boolean owned = false;
			int index = 0;
			String trialPeriod = null;
			for (ProductPurchaseData pdata : getItem(position))
			{
				GameSubsInfoMsg gmsub = pdata.getInfo();
				// owned only ever turns on. Once a product in the group is owned, later products
				// and their buttons in the same row are treated as owned too.
				owned = owned || isOwned(gmsub);
				for (ProductPurchaseData.VariantInfo info: pdata.getVariants())
				{
					View row = statusArea.getChildAt(index++);
					if (row == null)
					{
						LayoutInflater inflater =
								(LayoutInflater)
										activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						inflater.inflate(R.layout.purchase_product_status, statusArea, true);
						// inflate() returns the parent when attaching, so fetch the new row
						row = statusArea.getChildAt(index - 1);
					}
					android.widget.Button button = (android.widget.Button)
							row.findViewById(R.id.purchase_buy_button);
					boolean subscription = pdata.isSubscription();
					boolean subsPrepaid = info.isPrepaid();
					// Unlike isOwned, this requires the stored value to be TRUE, not just the key
					// to be present.
					boolean ownThis = statusMap != null &&
							Boolean.TRUE == statusMap.get(gmsub.getProd());

					// Uses the first product's no-new-orders flag for every variant in the row.
					boolean showIt = owned || !msg.isNoNewOrders();

					row.setVisibility(showIt ? View.VISIBLE : View.GONE);
					// The trial period comes from the first variant met while nothing in the row
					// is owned yet.
					if (!owned && trialPeriod == null)
					{
						trialPeriod = info.getTrialPeriod();
					}
					String ref = gmsub.getProd();
					button.setTag(new ButtonTagData(pdata, info, owned));
					// The button needs a known status map and no owned product listed in
					// preventedBy. Beyond that, it is enabled when the row isn't owned, when this
					// exact product is owned, or when the product is a subscription. For example,
					// a one-time product in a row owned through another product is disabled.
					boolean isEnabled = (!owned || ownThis || subscription)
							&& statusMap != null
							&& !matchesAny(gmsub.getPreventedBy());
					button.setEnabled(isEnabled);
					if (subscription)
					{
						int buttonTextRes = 0;
						if (subsPrepaid)
						{
							buttonTextRes = owned && ownThis ? R.string.purchase_this_topup :
									R.string.purchase_this_prepaid;
						}
						else
						{
							// Label priority is upgrade, then change of plan, then resubscription
							// if this product is owned, then plain subscription. The first two
							// apply only when upgrades are enabled.
							buttonTextRes = activity.upgradesEnabled && matchesAny(gmsub.getUpgradeFor()) ?
									R.string.purchase_this_upgrade :
									activity.upgradesEnabled &&
											matchesAny(gmsub.getAlternativeTo()) ?
										R.string.purchase_this_change :
										owned && ownThis ? R.string.purchase_this_resubsciption :
												R.string.purchase_this_subsciption;

						}
						String buttonText = activity.getString(buttonTextRes);
						String txt = info.isPrepaid() ? String.format("%1$s\n%2$s\n(%3$s)",
								buttonText, info.getPrice(), info.getPeriod()) :
								String.format("%1$s\n%2$s\n/ %3$s",
										buttonText, info.getPrice(), info.getPeriod());
						button.setText(txt);
					}
					else
					{
						String buttonText = activity.getString(R.string.purchase_this);
						// The month count selects the period text. A count of 12 uses the yearly
						// text, other positive counts use the month plural (for 6, the form for 6
						// with 6 filled in), and zero or less gives a two-line label with no
						// period.
						int period =ProductDurations.getMonths(ref);
						String txt = null;
						if (period == 12)
						{
							txt = activity.getString(R.string.purchase_this_sub_year);
						}
						else if (period > 0)
						{
							txt = activity.getResources()
									.getQuantityString(
											R.plurals.purchase_period_month,
											period,
											period);
						}
						if (txt != null)
						{
							periods.add(txt);
							txt = String.format("%1$s\n%2$s\n(%3$s)",
									buttonText, info.getPrice(), info.getPeriod());
						}
						else
						{
							txt = String.format("%1$s\n%2$s",
									buttonText, info.getPrice());
						}
						button.setText(txt);
					}
				}
			}
			imgStatusOK.setVisibility(owned ? View.VISIBLE : View.GONE);
			if (trialPeriod != null)
			{
				des += "\n" + activity.getString(R.string.purchase_subs_trial, trialPeriod);
			}
			// The period texts collected for one-time products are joined with " / " into one line
			// added to the description.
			if (periods.size() > 0)
			{
				StringBuilder builder = new StringBuilder();
				for (String p : periods)
				{
					if (builder.length() > 0)
					{
						builder.append(" / ");
					}
					builder.append(p);
				}
				des += "\n" + activity.getString(R.string.purchase_fixed_period, builder.toString());
			}
			tvDesc.setText(des);
		}

		/**
		 * Lists the ids of every product across all rows, including combined ones; this list is
		 * used to reload owned status.
		 */
		public List<String> getPurchasedProducts()
		{
			ArrayList<String> res = new ArrayList<>();
			for (int k=0; k < getCount(); ++k)
			{
				List<ProductPurchaseData> g = getItem(k);
				if (g != null)
				{
					for (ProductPurchaseData pd : g)
					{
						res.add(pd.getInfo().getProd());
					}
				}
			}
			return res;
		}

		public View createRowView(Context context, ViewGroup parent)
		{
			LayoutInflater inflater =
					(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.purchase_product_row, parent, false);
		}

		public void setItems(List<ProductPurchaseData> newItems)
		{
			items = newItems;
			rebuildRows();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null)
			{
				view = createRowView(activity, parent);
			}
			bindRow(view, position);

			return view;
		}


		/**
		 * A product marked no-new-orders is shown only when owned, which is why a new status map
		 * also rebuilds the rows. A product whose combine-with list names an existing group key
		 * joins that group; otherwise it starts its own row keyed by its id. For example, A with
		 * no list makes group A, and B listing A joins A's row. C listing only B starts its own
		 * row, because B is not a key.
		 */
		void rebuildRows()
		{
			clear();
			if (items != null)
			{
				Map<String, List<ProductPurchaseData>> groups = new HashMap<>();
				for (ProductPurchaseData pd : items)
				{
					GameSubsInfoMsg gi = pd.getInfo();
					if (!gi.isNoNewOrders() || isOwned(gi))
					{
						Set<String> x = intersect(groups.keySet(), gi.getCombineWith());
						if (x.isEmpty())
						{
							List<ProductPurchaseData> lst = new ArrayList<>();
							lst.add(pd);
							groups.put(gi.getProd(), lst);
							add(lst);
						}
						else
						{
							// If several keys match, the one taken depends on hash set iteration
							// order.
							List<ProductPurchaseData> lst = groups.get(x.iterator().next());
							lst.add(pd);
						}
					}
				}
			}
			notifyDataSetChanged();
		}

		public void setStatusMap(Map<String, Boolean> map) {
			this.statusMap = map;
			rebuildRows();
		}

		static Map getStatusMap(SubscriptionAdapter adapter) {
			return adapter.statusMap;
		}
	}

	/**
	 * Returns a new set of the common elements, for example {a,b} and {b,c} give {b}. If either
	 * side is null or empty, it returns an empty immutable set.
	 */
	static Set<String> intersect(Collection<String> data1, Collection<String> data2)
	{
		if (data1 != null && !data1.isEmpty() && data2 != null && !data2.isEmpty())
		{
			HashSet<String> set = new HashSet<>(data1);
			set.retainAll(data2);
			return set;
		}
		return Collections.emptySet();
	}

	/**
	 * After new products arrive, owned status is reloaded the same way as after a billing status
	 * change.
	 */
	private void onProductsUpdated(List<ProductPurchaseData> products)
	{
		adapter.setItems(products);
		showProgress(false);

		onBillingStatusChanged();
	}
	private void refreshAll()
	{
		pushOwnedStatus();
		updateBuyButton();
	}

	/**
	 * With a null list, it only pushes the cached status and updates the edit button. Otherwise it
	 * asks the manager to load owned status for those products, with this activity as listener.
	 */
	private void reloadOwned(List<String> sublstA)
	{
		pushOwnedStatus();
		if (sublstA != null)
		{
			purchaseManager.loadOwned(sublstA, this);
		}
		else
		{
			updateBuyButton();
		}
	}

	private void pushOwnedStatus()
	{
		Map<String, Boolean> ownedMap = purchaseManager.getStatus();
		if (ownedMap != null && adapter != null)
		{
			// The adapter gets its own copy, so later changes to the manager's map don't reach it
			// without another push.
			ownedMap = new HashMap<>(ownedMap);
			adapter.setStatusMap(ownedMap);
		}
	}

	private void updateBuyButton()
	{
		if (editButton != null)
		{
			// The edit button is enabled only when the manager reports at least one available
			// product.
			List<String> list = purchaseManager.getAvailableProducts();
			editButton.setEnabled(list != null && list.size() > 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_root);
		viewModel = new ViewModelProvider(this).get(PurchaseViewModel.class);
		viewModel.load();
		adapter = new SubscriptionAdapter(this);
		editButton = (Button) findViewById(R.id.purchase_edit_button);
		listView = (android.widget.ListView) findViewById(R.id.purchase_list);
		AccessChecker access = AccessChecker.getInstance(this);
		purchaseManager = access.getPurchaseManager();
		available = purchaseManager.isAvailable();
		upgradesEnabled = purchaseManager.isUpgradesEnabled();
		// In both failure cases the list gets no adapter or click listener. Only the unavailable
		// case finishes the activity when the dialog is dismissed with OK.
		if (!available)
		{
			showNotAvailable(available);
		}
		else if (!purchaseManager.isReady())
		{
			showNotAvailable(available);
		}
		else
		{

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
						android.widget.AdapterView<?> parent, 
						View view, 
						int position, 
						long id) {
					purchaseItem(view);
				}
			});
		}
	}

	protected void showNotAvailable(boolean available)
	{
		showProgress(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(available ? R.string.purchase_not_available : R.string.purchase_not_supported);
		builder.setPositiveButton(
				R.string.dialog_error_ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						if (!available)
							finish();
					}
				});
		builder.create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.purchase_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		if (item != null &&
				item.getItemId() == R.id.purchase_reload_all)
		{
			item.setEnabled(false);
			purchaseManager.reloadAll(this);
		}
		return super.onOptionsItemSelected(item);
	}

	void buyProduct(ProductPurchaseData pdata, ProductPurchaseData.VariantInfo vinfo,
						  boolean owned)
	{
		String newsku=null;
		GameSubsInfoMsg gmsub = pdata.getInfo();
		final String prod = gmsub.getProd();
		showProgress(true);
		try
		{
			// For products in the "other" duration group, it picks one owned product from the
			// alternatives and upgrade sources as the product to replace. It does this only when
			// upgrades are enabled and the status map is known. With several matches the pick
			// follows hash set order.
			if (ProductDurations.isOther(prod) &&
					upgradesEnabled && SubscriptionAdapter.getStatusMap(adapter) != null)
			{
				Set<String> updlst = new HashSet<>();
				if (gmsub.getAlternativeTo() != null)
				{
					updlst.addAll(gmsub.getAlternativeTo());
				}
				if (gmsub.getUpgradeFor() != null)
				{
					updlst.addAll(gmsub.getUpgradeFor());
				}
				updlst.retainAll((Set<String>) SubscriptionAdapter.getStatusMap(adapter).keySet());
				if (updlst.size() > 0)
				{
					newsku = new ArrayList<>(updlst).get(0);
				}
			}

			// An owned row with no replacement found names its own product, so the purchase
			// replaces or renews it. newsku stays null for a plain new purchase.
			if (newsku == null && owned)
			{
				newsku = gmsub.getProd();
			}
			EventManagement.logActivity(this, "purchase", pdata.getInfo().getProd());
			purchaseManager.purchase(this, vinfo.getRef(), newsku);
		}

		finally
		{
			// The progress indicator is hidden in finally, so it clears even when the purchase
			// call throws.
			showProgress(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// subscribe to billing status change
		AccessChecker access = AccessChecker.getInstance(AlroMex.getContext());
		access.getPurchaseManager().addListener(this);
	}

	@Override
	protected void onStart()
	{
		// Cached status is pushed before the listener is set and products are observed, then the
		// manager refresh is started.
		reloadOwned(null);
		purchaseManager.setListener(this);
		// Each list the view model emits regroups the rows and triggers a status reload.
		viewModel.getProducts().observe(this, products -> onProductsUpdated(products));
		purchaseManager.startRefresh(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Clearing the listener stops purchase callbacks reaching this activity after it stops.
		purchaseManager.setListener(null);
		super.onStop();
	}

	public void purchaseItem(View view) {
		final ButtonTagData tag =
				(ButtonTagData) view.getTag();
		if (tag != null) {
			buyProduct(tag.getProduct(), tag.getVariant(), tag.isOwned());
		}
	}

	private void refreshStatus()
	{
		reloadOwned(adapter != null ? adapter.getPurchasedProducts() : null);
	}


	protected void showProgress(boolean show) {
		findViewById(R.id.purchase_list_progress)
				.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void editSubscriptions(View view) {
		purchaseManager.openSubscriptions(this);
	}

	@Override
	public void onBillingStatusChanged()
	{
			// Posted through the task runner rather than run inside the billing callback.
			TaskRunner.post(() ->
			{
				refreshStatus();
			});
	}

	@Override
	public void onBillingReloaded()
	{
		// A full reload only re-pushes the cached status map and the edit button state, without
		// asking for owned products again.
		TaskRunner.post(() ->
		{
			refreshAll();
		});
	}
}
