/*
 * Builds the list of game tests for the moria holder, one per integration scenario, and keeps only
 * those selected by the moria.tests system property. Every entry uses the same empty structure, a
 * 20000-tick limit (1000 seconds at 20 ticks per second), one setup tick, and the required flag.
 * Each entry wraps the framework helper in a new NeoTestHelper and runs its scenario inside
 * guarded, so a throw runs cleanup with passed false. The list keeps the order in which the
 * entries are written.
 */
package fr.zalvivik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.TestFunction;
import net.neoforged.neoforge.gametest.GameTestHolder;

@GameTestHolder( "moria" )
public final class NeoTests
{
    /**
     * The framework calls this generator to get the test functions, so the filter takes effect
     * when tests are registered, not while they run.
     */
    @GameTestGenerator
    public static Collection<TestFunction> tests()
    {
        ArrayList<TestFunction> result = new ArrayList<>();
        // The filter compares only the short name. The two longer strings given to TestFunction
        // are that name with a moria_ or moria. prefix. A fresh NeoTestHelper for each run keeps
        // each test's cleanup list and finished flag separate.
        if (matches( "configuration" )) result.add( new TestFunction( "moria_configuration", "moria.configuration", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> ConfigurationIntegration.test( test ) ); } ) );
        if (matches( "world_and_portals" )) result.add( new TestFunction( "moria_world_and_portals", "moria.world_and_portals", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> MoriaIntegration.test( test ) ); } ) );
        if (matches( "vaulted_halls" )) result.add( new TestFunction( "moria_vaulted_halls", "moria.vaulted_halls", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> HallIntegration.test( test ) ); } ) );
        if (matches( "loot_compat" )) result.add( new TestFunction( "moria_loot_compat", "moria.loot_compat", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> LootCompatibilityIntegration.test( test ) ); } ) );
        if (matches( "sites_and_lakes" )) result.add( new TestFunction( "moria_sites_and_lakes", "moria.sites_and_lakes", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> SitesIntegration.test( test ) ); } ) );
        if (matches( "archives" )) result.add( new TestFunction( "moria_archives", "moria.archives", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> ArchiveIntegration.test( test ) ); } ) );
        if (matches( "city" )) result.add( new TestFunction( "moria_city", "moria.city", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> CityIntegration.test( test ) ); } ) );
        if (matches( "forges" )) result.add( new TestFunction( "moria_forges", "moria.forges", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> ForgeIntegration.test( test ) ); } ) );
        // mines and gates_mine are different names backed by different classes, so selecting one
        // never pulls in the other.
        if (matches( "mines" )) result.add( new TestFunction( "moria_mines", "moria.mines", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> MineIntegration.test( test ) ); } ) );
        if (matches( "necropolis" )) result.add( new TestFunction( "moria_necropolis", "moria.necropolis", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> NecropolisIntegration.test( test ) ); } ) );
        if (matches( "access_steps" )) result.add( new TestFunction( "moria_access_steps", "moria.access_steps", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> AccessStepsIntegration.test( test ) ); } ) );
        if (matches( "expedition" )) result.add( new TestFunction( "moria_expedition", "moria.expedition", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> ExpeditionIntegration.test( test ) ); } ) );
        if (matches( "watch" )) result.add( new TestFunction( "moria_watch", "moria.watch", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> WatchIntegration.test( test ) ); } ) );
        // Three entries share GateIntegration: test, underground and mine each run their own
        // scenario under their own filter name.
        if (matches( "gates" )) result.add( new TestFunction( "moria_gates", "moria.gates", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> GateIntegration.test( test ) ); } ) );
        // Matching is exact, so filtering on gates does not also select gates_underground or
        // gates_mine.
        if (matches( "gates_underground" )) result.add( new TestFunction( "moria_gates_underground", "moria.gates_underground", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> GateIntegration.underground( test ) ); } ) );
        if (matches( "gates_mine" )) result.add( new TestFunction( "moria_gates_mine", "moria.gates_mine", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> GateIntegration.mine( test ) ); } ) );
        if (matches( "find_next" )) result.add( new TestFunction( "moria_find_next", "moria.find_next", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> FindCommandIntegration.test( test ) ); } ) );
        // The biome-prefixed names are separate entries, each with its own integration class.
        // Since there is no prefix matching, a filter of biome selects none of them.
        if (matches( "biome_structures" )) result.add( new TestFunction( "moria_biome_structures", "moria.biome_structures", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> BiomeStructuresIntegration.test( test ) ); } ) );
        if (matches( "waterfalls" )) result.add( new TestFunction( "moria_waterfalls", "moria.waterfalls", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> WaterfallIntegration.test( test ) ); } ) );
        if (matches( "biome_regions" )) result.add( new TestFunction( "moria_biome_regions", "moria.biome_regions", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> BiomeIntegration.test( test ) ); } ) );
        if (matches( "biome_silent_caves" )) result.add( new TestFunction( "moria_biome_silent_caves", "moria.biome_silent_caves", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> SilentCaveIntegration.test( test ) ); } ) );
        if (matches( "biome_foundries" )) result.add( new TestFunction( "moria_biome_foundries", "moria.biome_foundries", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> ForgeLandscapeIntegration.test( test ) ); } ) );
        if (matches( "village" )) result.add( new TestFunction( "moria_village", "moria.village", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> VillageIntegration.test( test ) ); } ) );
        if (matches( "buried_caves" )) result.add( new TestFunction( "moria_buried_caves", "moria.buried_caves", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> BuriedCavesIntegration.test( test ) ); } ) );
        if (matches( "wall_relief" )) result.add( new TestFunction( "moria_wall_relief", "moria.wall_relief", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> WallReliefIntegration.test( test ) ); } ) );
        if (matches( "chasm_diamonds" )) result.add( new TestFunction( "moria_chasm_diamonds", "moria.chasm_diamonds", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> ChasmDiamondIntegration.test( test ) ); } ) );
        if (matches( "ore_outcrops" )) result.add( new TestFunction( "moria_ore_outcrops", "moria.ore_outcrops", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> OutcropIntegration.test( test ) ); } ) );
        if (matches( "boss_bar_lifecycle" )) result.add( new TestFunction( "moria_boss_bar_lifecycle", "moria.boss_bar_lifecycle", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> BossBarIntegration.test( test ) ); } ) );
        if (matches( "king_intro" )) result.add( new TestFunction( "moria_king_intro", "moria.king_intro", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> KingIntroIntegration.test( test ) ); } ) );
        if (matches( "king_navigation" )) result.add( new TestFunction( "moria_king_navigation", "moria.king_navigation", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> KingNavigationIntegration.test( test ) ); } ) );
        // FallenKingIntegration supplies both this entry and king_throne, through separate entry
        // points.
        if (matches( "fallen_king" )) result.add( new TestFunction( "moria_fallen_king", "moria.fallen_king", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> FallenKingIntegration.test( test ) ); } ) );
        // throne_vault, throne_waystone, king_throne and throne_architecture are unrelated filter
        // names, so a filter must list each one to run every throne scenario.
        if (matches( "throne_vault" )) result.add( new TestFunction( "moria_throne_vault", "moria.throne_vault", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> ThroneVaultIntegration.test( test ) ); } ) );
        if (matches( "throne_waystone" )) result.add( new TestFunction( "moria_throne_waystone", "moria.throne_waystone", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> ThroneWaystoneIntegration.test( test ) ); } ) );
        if (matches( "king_throne" )) result.add( new TestFunction( "moria_king_throne", "moria.king_throne", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> FallenKingIntegration.throne( test ) ); } ) );
        if (matches( "throne_architecture" )) result.add( new TestFunction( "moria_throne_architecture", "moria.throne_architecture", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> ThroneArchitectureIntegration.test( test ) ); } ) );
        if (matches( "zombie_dwarves" )) result.add( new TestFunction( "moria_zombie_dwarves", "moria.zombie_dwarves", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> ZombieDwarfIntegration.test( test ) ); } ) );
        // basalisk_grounding uses its own class, separate from the two BasaliskIntegration entries
        // that follow.
        if (matches( "basalisk_grounding" )) result.add( new TestFunction( "moria_basalisk_grounding", "moria.basalisk_grounding", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> BasaliskGroundingIntegration.test( test ) ); } ) );
        if (matches( "basalisk_burrow" )) result.add( new TestFunction( "moria_basalisk_burrow", "moria.basalisk_burrow", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> BasaliskIntegration.burrow( test ) ); } ) );
        // A filter of basalisk selects only this entry, not basalisk_burrow or basalisk_grounding,
        // because names must match exactly.
        if (matches( "basalisk" )) result.add( new TestFunction( "moria_basalisk", "moria.basalisk", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> BasaliskIntegration.test( test ) ); } ) );
        if (matches( "nether_links" )) result.add( new TestFunction( "moria_nether_links", "moria.nether_links", "moria:empty", 20000, 1L, true, h -> { NeoTestHelper test = new NeoTestHelper( h ); test.guarded( () -> NetherIntegration.test( test ) ); } ) );
        // If the filter names nothing known, the list comes back empty rather than failing.
        return result;
    }

    private static boolean matches( String name )
    {
        // The property is read on every call, so each entry sees its value as it stands while
        // tests() runs. When the property is absent it defaults to *, which keeps every test.
        String filter = System.getProperty( "moria.tests", "*" );
        // Example: moria.tests=moria:gates,city becomes gates,city once the prefix is stripped,
        // splits into gates and city, and keeps exactly those two entries. Spaces are not trimmed,
        // so gates, city yields " city", which matches nothing. The prefix is removed wherever it
        // appears in the string, not only at the start.
        return filter.equals( "*" ) || Arrays.asList( filter.replace( "moria:", "" ).split( "," ) ).contains( name );
    }
}
