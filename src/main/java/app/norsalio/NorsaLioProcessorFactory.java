package app.norsalio;

import app.types.ProcessorType;

import app.processor.PaymentProcessor;
import app.processor.PaymentProcessorFactory;
import app.processor.ProcessorConfig;

public class NorsaLioProcessorFactory implements PaymentProcessorFactory {
    @Override
    public ProcessorType[] getSupportedTypes() {
        return new ProcessorType[] { ProcessorType.NORSALIO };
    }

    @Override
    public PaymentProcessor createProcessor(ProcessorConfig config) {
        NorsaLioProcessor processor = new NorsaLioProcessor();
        processor.initialize(config);
        return processor;
    }
}
