package evo.example;

/** The jobs of the world, media and social parts, shown by the example host while in the world. */
final class ExampleJobs {
    private ExampleJobs() {
    }

    static void run() {
    }
}
