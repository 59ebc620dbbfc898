/*
 * Loads the purchase screen's product list from the server on a background task and publishes it
 * as LiveData. load() requests the catalog for the device locale. It pairs each catalog entry with
 * the purchase manager's product type and variants for that product id, then posts the list when
 * the task completes. Any failure posts an empty list instead, so every load ends with a value for
 * observers. The purchase manager is fetched on the calling thread before the task starts, and the
 * task captures it.
 */
package billing;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import access.AccessChecker;

import net.alromex.android.billing3.ProductPurchaseData;
import net.alromex.android.net.NetworkManager;
import net.alromex.android.util.BackgroundTask;
import net.alromex.android.util.TaskRunner;
import net.alromex.protocols.json.play.CatalogResponse;
import net.alromex.protocols.json.play.GameSubsInfoMsg;

/**
 * The products of the purchase screen: the server's product list (listsubs), each with the
 * store's offers for it.
 */
public class PurchaseViewModel extends AndroidViewModel {

    /**
     * Holds no value until the first load finishes; each load replaces the whole list.
     */
    private final MutableLiveData<List<ProductPurchaseData>> products = new MutableLiveData<>();

    public PurchaseViewModel(Application app) {
        super(app);
    }

    public LiveData<List<ProductPurchaseData>> getProducts() {
        return products;
    }

    /**
     * Fetch the product list; an error gives an empty list.
     */
    public void load() {
        final PurchaseManager manager = AccessChecker.getInstance(getApplication()).getPurchaseManager();
        TaskRunner.execute(new BackgroundTask<Void, List<ProductPurchaseData>>() {
            @Override
            protected List<ProductPurchaseData> doInBackground(Void param) throws IOException {
                CatalogResponse catalog = NetworkManager.getService()
                        .listSubscriptions(Locale.getDefault().toString()).execute().body();
                List<ProductPurchaseData> res = new ArrayList<>();
                // A missing body or a missing catalog gives an empty list here, not the error
                // path.
                if (catalog != null && catalog.getGameCatalog() != null) {
                    for (GameSubsInfoMsg info : catalog.getGameCatalog()) {
                        String prod = info.getProd();
                        res.add(new ProductPurchaseData(manager.getProductType(prod), prod,
                                manager.getVariants(prod), info));
                    }
                }
                return res;
            }

            @Override
            protected void onPostExecute(List<ProductPurchaseData> result) {
                products.setValue(result);
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);
                // The base onError runs first; the empty list then replaces any earlier result, so
                // a failed reload clears the shown products.
                products.setValue(new ArrayList<ProductPurchaseData>());
            }
        });
    }
}
