/*
 * Stand-in for the cell's activity runner (com.vmware.vcloud.activity.toolkit.ActivityTemplate).
 * The cell schedules activities; here an activity runs at once on the calling thread.
 */
package com.vmware.vcloud.activity.toolkit;

import com.vmware.vcloud.activity.ActivityFuture;
import com.vmware.vcloud.activity.futures.CompletedEnhancedFuture;
import com.vmware.vcloud.common.cell.toolkit.extensibility.ExtensionPointActivity;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Runs activities. Each run creates a new activity through the Spring bean factory, so its
 * {@code @Autowired} fields are filled from the context.
 */
public class ActivityTemplate implements BeanFactoryAware {

    private AutowireCapableBeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = (AutowireCapableBeanFactory) beanFactory;
    }

    /**
     * Runs the activity with the state on the calling thread.
     *
     * @return a completed future holding the activity's result, or its failure
     */
    public <R> ActivityFuture<R> run(Class<? extends ExtensionPointActivity<R, ?, ?>> activityClass,
            ExtensionPointActivity.InitialState state) {
        ExtensionPointActivity<R, ?, ?> activity = beanFactory.createBean(activityClass);
        try {
            return new CompletedEnhancedFuture<>(activity.run(state));
        } catch (RuntimeException e) {
            return CompletedEnhancedFuture.failed(e);
        }
    }
}
