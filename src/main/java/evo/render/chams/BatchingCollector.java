/*
 * Wraps a SubmitNodeCollector for one living-entity render state, so that every order(index) call
 * for that entity lands in one StateSubmitCollector bound to the ordered collector of the first
 * index asked for. Wrappers come from a static pool whose cursor beginFrame resets each frame.
 * wrap hands out the next pooled wrapper, grows the pool up to 512 entries, and allocates unpooled
 * wrappers beyond that. A pooled wrapper is handed out again after the next beginFrame, so it must
 * not be held across frames.
 */
package evo.render.chams;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class BatchingCollector extends StateSubmitCollector implements SubmitNodeCollector {
	private static final int MAX_POOLED_WRAPPERS = 512;
	/**
	 * Pool reuse needs no synchronisation only while the calls stay on one thread.
	 */
	private static final List<BatchingCollector> POOL = new ArrayList<>();
	private static int poolCursor;

	private final StateSubmitCollector batchingQueue = new StateSubmitCollector();
	private SubmitNodeCollector orderedDelegate;
	private boolean batchingQueueBound;

	private BatchingCollector() {
	}

	public static void beginFrame() {
		BatchingCollector.poolCursor = 0;
	}

	public static SubmitNodeCollector wrap(SubmitNodeCollector orderedDelegate, LivingEntityRenderState state) {
		BatchingCollector collector;
		if (BatchingCollector.poolCursor < BatchingCollector.POOL.size()) {
			collector = BatchingCollector.POOL.get(BatchingCollector.poolCursor);
			BatchingCollector.poolCursor++;
		} else if (BatchingCollector.POOL.size() < MAX_POOLED_WRAPPERS) {
			collector = new BatchingCollector();
			BatchingCollector.POOL.add(collector);
			BatchingCollector.poolCursor++;
		} else {
			collector = new BatchingCollector();
		}

		collector.bind(orderedDelegate, state);
		collector.orderedDelegate = orderedDelegate;
		// Resets the lazy binding so a reused wrapper binds its queue again for the new delegate
		// and state.
		collector.batchingQueueBound = false;
		return collector;
	}

	@Override
	public OrderedSubmitNodeCollector order(int index) {
		// Only the first index is used. Later calls with other indices get the same queue, still
		// bound to that first ordered collector.
		if (!this.batchingQueueBound) {
			this.batchingQueue.bind(this.orderedDelegate.order(index), this.state());
			this.batchingQueueBound = true;
		}

		return this.batchingQueue;
	}
}
