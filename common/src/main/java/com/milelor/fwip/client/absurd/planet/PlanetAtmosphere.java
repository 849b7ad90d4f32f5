package com.milelor.fwip.client.absurd.planet;

import net.minecraft.util.Mth;

/**
 * The planet's atmosphere: a single sphere shell of {@code LAT x LON} quads around the planet
 * center. Each vertex's UV.x grows as the view toward it becomes more grazing, so the shell is
 * clear where viewed head-on and strongest at the rim.
 */
final class PlanetAtmosphere {

    private PlanetAtmosphere() {
    }

    static final int LAT = 12;
    static final int LON = 24;

    /** Unit-sphere vertex grid, built once; position = {@code n*radius}. */
    private static final float[] NX = new float[(LAT + 1) * (LON + 1)];
    private static final float[] NY = new float[NX.length];
    private static final float[] NZ = new float[NX.length];

    static {
        for (int i = 0; i <= LAT; i++) {
            double th = Math.PI * i / LAT;
            for (int j = 0; j <= LON; j++) {
                double ph = Math.PI * 2 * j / LON;
                int k = i * (LON + 1) + j;
                NX[k] = (float) (Math.sin(th) * Math.cos(ph));
                NY[k] = (float) Math.cos(th);
                NZ[k] = (float) (Math.sin(th) * Math.sin(ph));
            }
        }
    }

    /**
     * Rebuilds the shell in planet-local coordinates for the viewer at ({@code sx}, {@code sy},
     * {@code sz}); a radius of 0.05 or less leaves it empty.
     */
    static void fill(PlanetMesh.Quads q, float radius, double sx, double sy, double sz) {
        q.clear();
        if (radius <= 0.05f) {
            return;
        }
        // 12 x 24 = 288 quads, each with 4 vertices: pos holds 12 floats per quad, uv 8 and nrm 3.
        q.ensure(LON * LAT);
        for (int i = 0; i < LAT; i++) {
            int row = i;
            int row0 = i + 1;
            for (int j = 0; j < LON; j++) {
                int n = q.count++;
                int i0 = row;
                int i1 = row0;
                int j0 = j;
                int j1 = j + 1;
                float mx = 0;
                float my = 0;
                float mz = 0;
                for (int v = 0; v < 4; v++) {
                    // Corner order per quad: v0 (i, j), v1 (i+1, j), v2 (i+1, j+1), v3 (i, j+1).
                    int ii = (v == 1 || v == 2) ? i1 : i0;
                    int jj = (v >= 2) ? j1 : j0;
                    int k = ii * (LON + 1) + jj;
                    float px = NX[k] * radius;
                    float py = NY[k] * radius;
                    float pz = NZ[k] * radius;
                    q.pos[n * 12 + v * 3] = px;
                    q.pos[n * 12 + v * 3 + 1] = py;
                    q.pos[n * 12 + v * 3 + 2] = pz;
                    // Grazing view -> high UV.x (rim), facing -> low.
                    double vx = sx - px;
                    double vy = sy - py;
                    double vz = sz - pz;
                    double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
                    // The absolute cosine also works when the viewer is inside the shell. A viewer
                    // on a vertex counts as head-on. At 60 degrees off the normal, facing is 0.5
                    // and UV.x is 0.5.
                    double facing = vl < 1.0e-6 ? 1 : Math.abs((vx * NX[k] + vy * NY[k] + vz * NZ[k]) / vl);
                    // The clamp keeps UV.x strictly below 1.
                    q.uv[n * 8 + v * 2] = Mth.clamp((float) (1 - facing), 0, 0.999f);
                    // All four corners share their row's top value, so V steps once per latitude
                    // row.
                    q.uv[n * 8 + v * 2 + 1] = i / (float) LAT * 0.999f;
                    mx += NX[k];
                    my += NY[k];
                    mz += NZ[k];
                }
                // Averaged corner normals; if they cancel out, the normal falls back to +Y.
                float ml = (float) Math.sqrt(mx * mx + my * my + mz * mz);
                q.nrm[n * 3] = ml > 0 ? mx / ml : 0;
                q.nrm[n * 3 + 1] = ml > 0 ? my / ml : 1;
                q.nrm[n * 3 + 2] = ml > 0 ? mz / ml : 0;
                q.color[n] = 0xFFFFFFFF;
                q.emit[n] = 0xF;
                PlanetMesh.faceNormal(q, n);
            }
        }
    }
}
