/*
 * Draws an arc-shaped corner into a PathBuilder. The path is reset at x 0, y scale*radius with 180
 * and the complementary sweep. An arc of the given angle starting at 180 degrees is then added
 * inside a square of side 2*radius*scale.
 */
package unnamed;

public class ArcShape extends CornerShape {
    float startAngle = -1.0f;

    @Override
    public void drawShape(PathBuilder path, float angle, float scale, float radius) {
        // Example: angle 90, radius 8 and scale 0.5 give a sweep of 90 and a square of side 8.
        float sweep = 180.0f - angle;
        path.reset(0.0f, scale * radius, 180.0f, sweep);
        float diameter = 2.0f * radius * scale;
        path.addArc(0.0f, 0.0f, diameter, diameter, 180.0f, angle);
    }
}
