/*
 * Fills the shared EAC TrustStore from a directory of card verifiable certificates. Each file
 * whose name ends in .cvcert is read whole and parsed. A certificate is added only if the store
 * has nothing yet under the same holder reference, so on repeated loads or duplicate files the
 * certificate added first stays.
 */
package org.obleria.pkicard;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.TrustStore;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrustStoreLoader {
    
    private final static Logger logger = LoggerFactory.getLogger(TrustStoreLoader.class);

    private static CardVerifiableCertificate readCVC(File file) {
        try {
            byte[] bin = Files.readAllBytes(Paths.get(file.getAbsolutePath()));
            return new CardVerifiableCertificate(bin);
        } catch (Exception e) {
            // Any read or parse failure stops the whole load with an unchecked exception that
            // names the file; certificates added before it stay in the store.
            throw new RuntimeException("Problem reading CVC file " + file.getAbsolutePath(), e);
        }
    }
    
    public static void loadTrustStore(File dir) {
        TrustStore trustStore = TrustStore.getInstance();
        
        String[] fnames = dir.list(new FilenameFilter() {
            
            @Override
            public boolean accept(File dir, String name) {
                // The match is case-sensitive, so a name ending in .CVCERT is skipped.
                return name.endsWith(".cvcert");
            }
        });
        // list returns null when dir cannot be listed as a directory, but an empty array for an
        // empty directory, which loads nothing.
        if (fnames == null) {
            throw new RuntimeException("Problem reading trust store directory " + dir.getAbsolutePath());
        }
        for (String fname : fnames) {
            File f = new File(dir, fname);
            CardVerifiableCertificate cvc = readCVC(f);
            if (trustStore.getTrustedCertificate(cvc.getCertificateHolderReference()) == null) {
                logger.info("Adding as trusted " + cvc.toString());
                trustStore.addTrustedCertificate(cvc);
            }
        }
    }
}
