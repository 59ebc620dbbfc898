/*
 * Finds, among a fixed set of CA certificates, the one that signed a given certificate. The
 * constructor groups the CAs by subject name into insertion-ordered sets. findIssuer narrows to
 * the group whose subject equals the certificate's issuer name and returns the first member whose
 * public key verifies the signature. Equality and hashing go only by that grouped map.
 */
package certificate;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import kotlin.jvm.internal.Intrinsics;

public final class TrustAnchorChainCleaner implements TrustRootFinder {
    /**
     * Subject name mapped to every CA with that subject; several CAs may share one name, so each
     * key holds a set kept in insertion order.
     */
    private final Map<X500Principal, Set<X509Certificate>> trustedIssuers;

    public TrustAnchorChainCleaner(X509Certificate... caCerts) {
        Intrinsics.checkNotNullParameter(caCerts, "caCerts");
        Map<X500Principal, Set<X509Certificate>> linkedHashMap = new LinkedHashMap<>();
        for (X509Certificate caCert : caCerts) {
            X500Principal x500Principal = caCert.getSubjectX500Principal();
            Intrinsics.checkNotNullExpressionValue(x500Principal, "caCert.subjectX500Principal");
            X500Principal subject = x500Principal;
            Set<X509Certificate> linkedHashSet = linkedHashMap.get(subject);
            if (linkedHashSet == null) {
                linkedHashSet = new LinkedHashSet<>();
                linkedHashMap.put(subject, linkedHashSet);
            }
            linkedHashSet.add(caCert);
        }
        this.trustedIssuers = linkedHashMap;
    }

    @Override
    public X509Certificate findIssuer(X509Certificate cert) {
        Intrinsics.checkNotNullParameter(cert, "cert");
        // A name match alone is not enough: with two CAs under one subject, each is tried in
        // insertion order, and a verify failure on the first just moves on to the second. Null
        // comes back when no name matches or no key verifies.
        Set<X509Certificate> linkedHashSet = this.trustedIssuers.get(cert.getIssuerX500Principal());
        if (linkedHashSet == null) {
            return null;
        }
        Iterator<X509Certificate> iterator = linkedHashSet.iterator();
        while (true) {
            if (iterator.hasNext()) {
                X509Certificate verifiedBy = iterator.next();
                try {
                    cert.verify(verifiedBy.getPublicKey());
                    return verifiedBy;
                } catch (Exception unused) {
                    continue;
                }
            } else {
                return null;
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || (obj instanceof TrustAnchorChainCleaner && Intrinsics.areEqual(((TrustAnchorChainCleaner) obj).trustedIssuers, this.trustedIssuers));
    }

    @Override
    public int hashCode() {
        return this.trustedIssuers.hashCode();
    }
}
