/*
 * Combines RaspConfig enum sets into one int by OR-ing the code of each distinct flag.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.rasp_sdk.config.RaspConfig;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class RaspConfigMerger {

    /**
     * Every argument is null-checked before any merging, so a null set fails with its index named
     * in the message; with no arguments the result is 0.
     */
    public int combineFlags(EnumSet<RaspConfig>... configFlags) {
        for (int index = 0; index < configFlags.length; index++) {
            Objects.requireNonNull(configFlags[index],
                String.format("Configuration must not be null! Configuration at index %d is null.", index));
        }

        //Merge all given flag subsets into one set.
        Set<RaspConfig> flagSet = new HashSet<>();
        for (EnumSet<RaspConfig> flags : configFlags) {
            flagSet.addAll(flags);
        }

        int result = 0;
        for (RaspConfig flag : flagSet) {
            result |= flag.code;
        }

        return result;
    }

}
