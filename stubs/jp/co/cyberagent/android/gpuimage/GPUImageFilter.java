// Stand-in for GPUImage's GPUImageFilter (its GL renderer cannot run here): the base filter, done in
// software on ARGB pixel arrays; this one keeps the pixels as they are.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
    void apply(int[] pixels) {
    }
}
