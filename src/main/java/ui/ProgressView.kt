package ui

/**
 * A view showing a progress value in percent, 0..100.
 */
interface ProgressView {
    var progress: Float
}
