package com.jalralin.internal;

/**
 * One speed test run: the device context at start and end, and the three phases.
 */
public class SpeedtestResult extends Snapshot {
    public String ProjectId;
    public String Guid;
    public String TestTimestamp = "";
    public DeviceInfo DeviceInfo;
    public StorageInfo StorageInfo;
    public IspInfo IspInfo;
    public RadioInfo RadioInfoOnStart;
    public RadioInfo RadioInfoOnEnd;
    public WifiInfo WifiInfoOnStart;
    public WifiInfo WifiInfoOnEnd;
    public TimeInfo TimeInfoOnStart;
    public TimeInfo TimeInfoOnEnd;
    public BatteryInfo BatteryInfoOnStart;
    public BatteryInfo BatteryInfoOnEnd;
    public MemoryInfo MemoryInfoOnStart;
    public MemoryInfo MemoryInfoOnEnd;
    public TrafficInfo TrafficInfoOnStart;
    public TrafficInfo TrafficInfoOnEnd;
    public LocationInfo LocationInfoOnStart;
    public LocationInfo LocationInfoOnEnd;
    public LatencyTestData LatencyTest = new LatencyTestData();
    public DownloadTestData DownloadTest = new DownloadTestData();
    public UploadTestData UploadTest = new UploadTestData();
    public QuestionAnswer[] QuestionAnswerList = new QuestionAnswer[0];
    public String QuestionnaireName = "";
    public SpeedtestEndState SpeedtestEndState;

    public SpeedtestResult(String projectId, String guid) {
        ProjectId = projectId;
        Guid = guid;
    }
}
