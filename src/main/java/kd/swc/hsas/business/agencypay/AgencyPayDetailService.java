package kd.swc.hsas.business.agencypay;

public class AgencyPayDetailService {
}
