/*
 * Runs one-time setup of a native SDK. It registers algorithms, takes the production algorithm
 * ids, looks up each definition, and fills parallel arrays of id, mapped native id and key length.
 * These arrays and two decrypted vault strings are then passed to nativeSdkInit. A volatile flag
 * makes later calls return at once after success. An empty production list leaves the flag unset,
 * so setup runs again on the next call.
 */
package com.yy.myuko.feature.encryptionsdk.bridge;

import com.yy.myuko.feature.encryptionsdk.core.AlgorithmDefinition;
import com.yy.myuko.feature.encryptionsdk.core.ProductionKt;
import com.yy.myuko.feature.encryptionsdk.core.RegistryKt;
import com.yy.myuko.feature.encryptionsdk.crypto.AlgorithmsKt;
import com.yy.myuko.feature.encryptionsdk.security.VaultKt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.UByte;
import kotlin.UShort;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class NativeSdkInitKt {

    /**
     * Pairs vault ids 1–6 with native ids 1–6 by position and decrypts each vault id into a name,
     * giving a name-to-native-id map. If two ids decrypt to the same name, the later one wins.
     */
    private static final Map<String, Integer> buildNameToMcAlgoIdMap() {
        UShort[] vaultIds = new UShort [] {UShort.box_impl((short) 1), UShort.box_impl((short) 2), UShort.box_impl((short) 3), UShort.box_impl((short) 4), UShort.box_impl((short) 5), UShort.box_impl((short) 6)};
        List vaultIdList = CollectionsKt.listOf(vaultIds);
        Integer[] mcAlgoIds = new Integer [] {Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4), Integer.valueOf(5), Integer.valueOf(6)};
        List mcAlgoIdList = CollectionsKt.listOf(mcAlgoIds);
        Iterable pairs = CollectionsKt.zip(vaultIdList, mcAlgoIdList);
        int rawCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(pairs, 10));
        // Sizes the map for the six pairs, with at least 16 as the initial capacity.
        int capacity = RangesKt.coerceAtLeast(rawCapacity, 16);
        Map result = new LinkedHashMap(capacity);

        for (Object element : pairs) {
            Pair pair = (Pair) element;
            short vaultId = ((UShort) pair.component1()).unbox_impl();
            int mcAlgoId = ((Number) pair.component2()).intValue();
            String name = VaultKt.decryptVaultString(vaultId);
            Pair entry = TuplesKt.to(name, mcAlgoId);
            result.put(entry.getFirst(), entry.getSecond());
        }

        return result;
    }

    public static final void ensureNativeSdkInitialized() {
        if (!nativeSdkInitialized) {
            AlgorithmsKt.ensureAlgorithmsRegistered();
            List algorithms = ProductionKt.productionAlgorithms();
            if (!algorithms.isEmpty()) {
                Map nameToMcAlgoId = buildNameToMcAlgoIdMap();
                byte[] algorithmIds = new byte [algorithms.size()];
                byte[] mcAlgoIds = new byte [algorithms.size()];
                short[] keyLengths = new short [algorithms.size()];
                int index = 0;

                // A slot whose id has no registered definition stays 0 in all three arrays, which
                // keeps the arrays aligned by index with the production list.
                for (int size = algorithms.size(); index < size; ++index) {
                    AlgorithmDefinition def = RegistryKt.getAlgorithm_7apg3OU(((UByte) algorithms.get(index)).unbox_impl());
                    if (def != null) {
                        byte algorithmId = ((UByte) algorithms.get(index)).unbox_impl();
                        algorithmIds[index] = algorithmId;
                        Integer mcAlgoId = (Integer) nameToMcAlgoId.get(def.getName());
                        // A definition name missing from the map sends native id 0. Found ids are
                        // narrowed to a byte.
                        byte mcAlgoIdByte = (byte) (mcAlgoId != null ? mcAlgoId : 0);
                        mcAlgoIds[index] = mcAlgoIdByte;
                        keyLengths[index] = (short) def.getKeyLength();
                    }
                }

                // Vault strings 15 and 16 are encoded as UTF-8 bytes and become the last two init
                // arguments.
                byte[] firstSecret = StringsKt.encodeToByteArray(VaultKt.decryptVaultString((short) 15));
                byte[] secondSecret = StringsKt.encodeToByteArray(VaultKt.decryptVaultString((short) 16));
                NativeSdk_androidKt.nativeSdkInit(algorithmIds, mcAlgoIds, keyLengths, firstSecret, secondSecret);
                // The flag is set only after the native call returns, so if init throws, the next
                // call retries.
                nativeSdkInitialized = true;
            }
        }
    }

    private static volatile boolean nativeSdkInitialized = false;
}
