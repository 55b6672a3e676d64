// Placeholder for the bundled engine script: the engine itself is not in this source release,
// and its stand-in only records that this bundle was loaded.
globalThis.eltavanEngine = { name: "eltavan", version: 105 };
