/*
 * Builds a fixed catalog of eight CarProfile entries once, when the class is first loaded, and
 * exposes it through the static cars field. Each profile gets a text label and three new
 * ProfileLayer objects, which are passed through CollectionsKt.listOf. Five profiles also take
 * four numeric arguments, while the other three use the shorter two-argument constructor.
 */
package app.ui;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class CarCatalog {

    /**
     * Assigned exactly once, in the static block, so it is already set before any other code can
     * read it.
     */
    public static final List cars;

    static {
        // The result is discarded
        Math.exp(-0.011337868480725623);
        // Every profile gets its own three ProfileLayer instances, and no instance is shared
        // between two profiles.
        cars = CollectionsKt.listOf(new CarProfile[]{
            new CarProfile("Ferrari 812 Superfast \u00b7 V12",
                    CollectionsKt.listOf(new ProfileLayer[]{new ProfileLayer(), new ProfileLayer(), new ProfileLayer()}),
                    0.04, 0.30, 0.25, 0.90),
            new CarProfile("Lamborghini Hurac\u00e1n \u00b7 V10",
                    CollectionsKt.listOf(new ProfileLayer[]{new ProfileLayer(), new ProfileLayer(), new ProfileLayer()}),
                    0.18, 0.35, 0.60, 1.30),
            new CarProfile("Porsche 911 GT3 \u00b7 flat-six",
                    CollectionsKt.listOf(new ProfileLayer[]{new ProfileLayer(), new ProfileLayer(), new ProfileLayer()}),
                    0.08, 0.45, 0.35, 1.10),
            new CarProfile("McLaren 720S \u00b7 twin-turbo V8",
                    CollectionsKt.listOf(new ProfileLayer[]{new ProfileLayer(), new ProfileLayer(), new ProfileLayer()})),
            new CarProfile("Bugatti Chiron \u00b7 quad-turbo W16",
                    CollectionsKt.listOf(new ProfileLayer[]{new ProfileLayer(), new ProfileLayer(), new ProfileLayer()})),
            new CarProfile("Lexus LFA \u00b7 V10",
                    CollectionsKt.listOf(new ProfileLayer[]{new ProfileLayer(), new ProfileLayer(), new ProfileLayer()}),
                    0.05, 0.40, 0.30, 1.00),
            new CarProfile("Ford Mustang GT \u00b7 V8",
                    CollectionsKt.listOf(new ProfileLayer[]{new ProfileLayer(), new ProfileLayer(), new ProfileLayer()}),
                    0.90, 0.25, 0.70, 1.50),
            new CarProfile("Nissan GT-R \u00b7 twin-turbo V6",
                    CollectionsKt.listOf(new ProfileLayer[]{new ProfileLayer(), new ProfileLayer(), new ProfileLayer()}))
        });
    }
}
