// Part of the stand-in for the laundromat's backend (see LaundromatStandIn): the fixed catalog it
// serves (locations, machines, programs, detergents, washcoin packages). Nothing here changes.
package com.drasalia.android.londris.stubs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

final class Catalog {
    private Catalog() {}

    static final int WASHER = 1;
    static final int DRYER = 2;

    record Location(long id, String name, boolean onlyPreferred, Double lat, Double lng,
                    boolean basicReservation, boolean extendedReservation, boolean washCoins) {}

    record Machine(long id, long locationId, int type, String name, String size) {}

    record Program(long id, String price, int temperature, int duration, String name, String description) {}

    record Detergent(long id, String name, String price, String description) {}

    record CoinPackage(long id, String name, String description, String price, String creditCount) {}

    static final List<Location> LOCATIONS = List.of(
            new Location(1, "Central Laundry", false, 56.9496, 24.1052, true, false, false),
            new Location(2, "Riverside Wash", false, 56.97, 24.16, false, true, true),
            new Location(3, "Partner Point", true, null, null, false, false, false));

    /** Two washers and one dryer per location: location L has ids 3L-2, 3L-1 (washers), 3L (dryer). */
    static final List<Machine> MACHINES = new ArrayList<>();

    static {
        for (Location l : LOCATIONS) {
            long first = 3 * l.id() - 2;
            MACHINES.add(new Machine(first, l.id(), WASHER, "Washer 1", "8 kg"));
            MACHINES.add(new Machine(first + 1, l.id(), WASHER, "Washer 2", "8 kg"));
            MACHINES.add(new Machine(first + 2, l.id(), DRYER, "Dryer 1", "10 kg"));
        }
    }

    static final List<Detergent> DETERGENTS = List.of(
            new Detergent(1, "Detergent", "0.50", "Liquid detergent for one wash"),
            new Detergent(2, "Softener", "0.40", "Fabric softener for one wash"));

    static final List<CoinPackage> COIN_PACKAGES = List.of(
            new CoinPackage(1, "10 washcoins", "Ten washcoins for washing and drying", "10.00", "10.00"),
            new CoinPackage(2, "25 washcoins", "Twenty-five washcoins, three free", "22.00", "25.00"));

    /** Program ids are machine id × 10 + n, so each machine has its own. */
    static List<Program> programs(Machine m) {
        long b = m.id() * 10;
        if (m.type() == WASHER) {
            return List.of(
                    new Program(b + 1, "4.00", 60, 45, "Cotton 60", "Cotton and linen at 60 °C"),
                    new Program(b + 2, "3.50", 40, 35, "Synthetics 40", "Synthetics and mixed fabrics at 40 °C"),
                    new Program(b + 3, "2.50", 30, 20, "Quick 30", "A short wash for lightly soiled laundry"));
        }
        return List.of(
                new Program(b + 1, "3.00", 70, 40, "Dry high", "Drying at high heat"),
                new Program(b + 2, "2.50", 50, 30, "Dry low", "Gentle drying at low heat"));
    }

    static Location location(long id) {
        return LOCATIONS.stream().filter(l -> l.id() == id).findFirst().orElse(null);
    }

    static Machine machine(long id) {
        return MACHINES.stream().filter(m -> m.id() == id).findFirst().orElse(null);
    }

    static Program program(Machine m, long programId) {
        return programs(m).stream().filter(p -> p.id() == programId).findFirst().orElse(null);
    }

    static Detergent detergent(long id) {
        return DETERGENTS.stream().filter(d -> d.id() == id).findFirst().orElse(null);
    }

    static CoinPackage coinPackage(long id) {
        return COIN_PACKAGES.stream().filter(p -> p.id() == id).findFirst().orElse(null);
    }

    static long firstOpenLocationId() {
        return LOCATIONS.stream().filter(l -> !l.onlyPreferred()).findFirst().orElseThrow().id();
    }

    static BigDecimal dec(String s) {
        return new BigDecimal(s);
    }
}
