/*
 * Decodes a purchase's developer payload, a dash-separated string, into purchase fields, and
 * derives subscription lengths from SKU suffixes. When the payload has too few parts or an empty
 * first part, the fields fall back to the order time and a validity period read from the SKU;
 * otherwise each part is read by position. The static SKU helpers classify products by substrings
 * such as .period. and .prod. and also serve the fallback path.
 */
package net.alromex.protocols.payment;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alromex.util.NoObfuscation;

public class ProductData implements NoObfuscation {
        static Pattern monthPat = Pattern.compile("\\.(1|2|3|4|6|12)?m$");
        final int version;
        final int userId;
        final String clientId;
        final long purchaseTime;
        final String rnd;
        final String product;
        final Long validityEnd;
        final Long validityPeriod;

        public ProductData(String product, long orderTime, String devPayload) {
            String[] arr = devPayload.split("-");
            // Fallback: e.g. SKU foo.3m ordered at time t gets validityPeriod of 3 × 31 days and
            // validityEnd t plus that; a SKU with no period suffix leaves both null.
            if (arr.length <= 3 || arr[0].length() == 0) {
                version = 0;
                userId = 0;
                clientId = "";
                purchaseTime = orderTime;
                rnd = "";
                this.product = product;
                long vp = getValidityPeriodMs(product);
                validityPeriod = vp > 0 ? vp : null;
                validityEnd = vp > 0 ? purchaseTime + vp : null;
                return;
            }
            // Positions are version, user id, client id, purchase time, random part, Base64
            // product, validity end and validity period, the trailing ones read only when the
            // payload is long enough; a bad number throws NumberFormatException.
            version = Integer.parseInt(arr[0]);
            userId = Integer.parseInt(arr[1]);
            clientId = arr[2];
            purchaseTime = Long.parseLong(arr[3]);
            rnd = arr[4];
            this.product = arr.length > 6
                    ? new String(Base64.getDecoder().decode(arr[5]))
                    : null;
            Long ve = arr.length > 7 ? Long.parseLong(arr[6]) : null;
            // A zero end or period is stored as null, meaning absent.
            if (ve != null && ve == 0) {
                ve = null;
            }
            validityEnd = ve;

            Long vp = arr.length > 8 ? Long.parseLong(arr[7]) : null;
            if (vp != null && vp == 0) {
                vp = null;
            }
            validityPeriod = vp;
        }

        public static int getValidityPeriodMonth(String sku) {
            if (isYearly(sku)) {
                return 12;
            }
            // Suffix .m gives 1, .3m gives 3, .12m gives 12; other counts such as .5m do not match
            // and give 0.
            Matcher matcher = monthPat.matcher(sku);
            if (!matcher.find()) {
                return 0;
            }
            String grp = matcher.group(1);
            if (grp == null || grp.length() == 0) {
                return 1;
            }
            return Integer.parseInt(grp);
        }

        public static long getValidityPeriodMs(String sku) {
            int month = getValidityPeriodMonth(sku);
            // 31L keeps the product in long arithmetic: 12 months is 32,140,800,000 ms, beyond the
            // int range.
            long res = month * 31L * 24 * 3600 * 1000;
            return res;
        }

        public static boolean isPeriodSku(String sku) {
            return sku.contains(".period.");
        }

        public static boolean isProdSku(String sku) {
            return sku.contains(".prod.");
        }

        public static boolean isSubscriptionSku(String sku) {
            return !isPeriodSku(sku) && !isProdSku(sku);
        }

        public static boolean isYearly(String prod) {
            return prod.endsWith(".y");
        }

        public String getClientId() {
            return clientId;
        }

        /**
         * Null unless the product is a .period. SKU; then the stored end, or 0 when none was
         * given.
         */
        public Long getFixedValidityEnd() {
            return product != null && isPeriodSku(product)
                    ? (validityEnd != null ? validityEnd: 0)
                    : null;
        }

        public String getProduct() {
            return product;
        }

        public long getPurchaseTime() {
            return purchaseTime;
        }

        public int getUserId() {
            return userId;
        }

        public Long getValidityEnd() {
            return validityEnd;
        }

        public Long getValidityPeriod() {
            return validityPeriod;
        }

        public int getVersion() {
            return version;
        }
    }
