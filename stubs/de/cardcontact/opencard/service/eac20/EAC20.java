// Stand-in for the card library's EAC 2.0 service: only the curve lookup pkicard calls.
package de.cardcontact.opencard.service.eac20;

import java.security.spec.ECParameterSpec;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

public class EAC20 {

    /**
     * The RFC 5639 curve, taken from Bouncy Castle (SunEC in JDK 17 has no brainpool curves).
     */
    public static ECParameterSpec getECParameterSpecforBrainpoolP256r1() {
        ECNamedCurveParameterSpec p = ECNamedCurveTable.getParameterSpec("brainpoolP256r1");
        return new ECNamedCurveSpec(p.getName(), p.getCurve(), p.getG(), p.getN(), p.getH(), p.getSeed());
    }
}
