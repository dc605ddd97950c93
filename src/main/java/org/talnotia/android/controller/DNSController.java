package org.talnotia.android.controller;

import android.os.Bundle;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;

/**
 * SRV lookup of the dispatch server. The SRV record is looked up under the name as given. The
 * Bundle holds "count" and, for each record in priority order, "name<i>", "port<i>" and, when
 * the target has an A record, "ipv4<i>". count is 0 when nothing is found, also when no DNS
 * server answers within the short timeout.
 */
public class DNSController {

    private static final Duration TIMEOUT = Duration.ofSeconds(2);

    public static Bundle getSRVRecord(String domain) {
        Bundle bundle = new Bundle();
        bundle.putInt("count", 0);
        try {
            ExtendedResolver resolver = new ExtendedResolver();
            resolver.setTimeout(TIMEOUT);
            resolver.setRetries(1);
            Record[] records = lookup(Name.fromString(domain, Name.root), Type.SRV, resolver);
            if (records == null) return bundle;
            Arrays.sort(records, Comparator.comparingInt((Record r) -> ((SRVRecord) r).getPriority())
                    .thenComparingInt(r -> -((SRVRecord) r).getWeight()));
            for (int i = 0; i < records.length; i++) {
                SRVRecord srv = (SRVRecord) records[i];
                bundle.putString("name" + i, srv.getTarget().toString(true));
                bundle.putInt("port" + i, srv.getPort());
                Record[] addresses = lookup(srv.getTarget(), Type.A, resolver);
                if (addresses != null) bundle.putString("ipv4" + i, ((ARecord) addresses[0]).getAddress().getHostAddress());
            }
            bundle.putInt("count", records.length);
        } catch (Exception e) {
            bundle.putInt("count", 0);
        }
        return bundle;
    }

    private static Record[] lookup(Name name, int type, ExtendedResolver resolver) {
        Lookup lookup = new Lookup(name, type);
        lookup.setResolver(resolver);
        return lookup.run();
    }
}
